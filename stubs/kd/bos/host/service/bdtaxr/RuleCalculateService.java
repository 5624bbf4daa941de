// Replacement of the bdtaxr app's RuleCalculateService: a rule's rows (bdtaxr_rule_set) for the business
// parameters, calculated by this project's RuleSettingUtils.
package kd.bos.host.service.bdtaxr;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.rule.RuleSettingUtils;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

public class RuleCalculateService {

    public List<Map<String, Object>> batchRuleCalService(String bussinessParams, Long ruleId) {
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(ruleId, "bdtaxr_rule_set");
        if (rule == null) {
            throw new KDBizException("rule not found: " + ruleId);
        }
        return RuleSettingUtils.batchCalculate(JSON.parseObject(bussinessParams, BussinessParamsVo.class), rule);
    }
}
