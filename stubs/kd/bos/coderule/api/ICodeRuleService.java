// Stand-in for the Kingdee platform's code rule service (ServiceFactory.getService(ICodeRuleService.class)): the
// same sequential numbers as CodeRuleServiceHelper.
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class ICodeRuleService {

    public String getNumber(String entity, DynamicObject data, String orgId) {
        return CodeRuleServiceHelper.getNumber(entity, data, orgId);
    }

    public String readNumber(String entity, DynamicObject data, String orgId) {
        return CodeRuleServiceHelper.readNumber(entity, data, orgId);
    }
}
