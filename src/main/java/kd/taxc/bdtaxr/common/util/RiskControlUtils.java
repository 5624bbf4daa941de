/*
 * On submit or audit, checks every declaration for a row in bdtaxr_declare_risk with itemtype 2
 * and holds back those that have one. Other operations pass through unchanged. The result reports
 * failure with one message line per blocked bill, and its data keeps only the declarations that
 * may go on.
 */
package kd.taxc.bdtaxr.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * 申报风控：提交、审核时，存在风控事项（bdtaxr_declare_risk 中 itemtype=2 的风险管控事项）的申报表不能继续
 */
public class RiskControlUtils {

    private static final String RISK_ENTITY = "bdtaxr_declare_risk";

    /**
     * @param updateList   待操作的申报表
     * @param operationKey 操作
     * @param entityName   申报表实体
     * @return 成功时data为原列表；失败时message为拦截原因，data为可继续操作的申报表
     */
    public static TaxResult<List<DynamicObject>> checkRiskControlResult(List<DynamicObject> updateList, String operationKey, String entityName) {
        TaxResult<List<DynamicObject>> result = new TaxResult<>(updateList);
        // Operations other than submit and audit return the original list, marked as a success.
        if (!"submit".equals(operationKey) && !"audit".equals(operationKey)) {
            return result;
        }
        List<DynamicObject> passed = new ArrayList<>();
        StringBuilder message = new StringBuilder();
        for (DynamicObject declare : updateList) {
            // itemtype is compared with the text "2", and one exists query runs for each
            // declaration.
            QFilter filter = new QFilter("sbbid", "=", declare.getLong("id")).and("itemtype", "=", "2");
            if (QueryServiceHelper.exists(RISK_ENTITY, new QFilter[]{filter})) {
                // A line separator goes between messages, so each blocked bill gets its own line.
                if (message.length() > 0) {
                    message.append(System.getProperty("line.separator"));
                }
                message.append(String.format(ResManager.loadKDString("%s：存在未处理的风控事项，请处理后再操作。", "RiskControlUtils_0", "taxc-bdtaxr-common"),
                        declare.getString("billno")));
            } else {
                passed.add(declare);
            }
        }
        // Data is replaced only when something was blocked. For example, with three declarations
        // where one has a risk item, the result fails, has a one-line message and holds the other
        // two.
        if (message.length() > 0) {
            result.setSuccess(false);
            result.setMessage(message.toString());
            result.setData(passed);
        }
        return result;
    }
}
