// Stand-in for the Kingdee platform's DesensitizeStrategyFactory: the strategy of a desensitise rule. Rules are rows of
// pcs_desensitize_rule in the store (number, prefix: head characters kept, suffix: tail characters kept, maskchar);
// the characters between are masked. An unknown rule fails.
package kd.bos.privacy;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DesensitizeStrategyFactory {

    public static IDesensitizeStrategy getStrategy(String ruleId) {
        DynamicObject rule = QueryServiceHelper.queryOne("pcs_desensitize_rule", "number,prefix,suffix,maskchar",
                new QFilter[]{new QFilter("number", "=", ruleId)});
        if (rule == null) {
            throw new KDBizException("desensitize rule not found: " + ruleId);
        }
        int prefix = rule.getInt("prefix");
        int suffix = rule.getInt("suffix");
        String mask = rule.getString("maskchar") == null ? "*" : rule.getString("maskchar");
        return (model, value) -> {
            if (value == null || value.length() <= prefix + suffix) {
                return value;
            }
            StringBuilder sb = new StringBuilder(value.substring(0, prefix));
            for (int i = prefix; i < value.length() - suffix; i++) {
                sb.append(mask);
            }
            return sb.append(value.substring(value.length() - suffix)).toString();
        };
    }
}
