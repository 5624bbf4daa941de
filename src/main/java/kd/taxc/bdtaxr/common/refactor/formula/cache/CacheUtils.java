/*
 * Holds rule-formula results in one static concurrent map shared by all callers, keyed by template
 * id plus the declaration's org and period params; setRuleFormulas stores or drops an entry and
 * getRuleFormulas reads it back.
 */
package kd.taxc.bdtaxr.common.refactor.formula.cache;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.taxc.bdtaxr.common.tctb.common.vo.formula.FormulaCalVo;

/**
 * 规则公式（R公式）取数结果缓存，按模板id及申报表的组织、所属期存放；初始化计算时放入，单元格联动计算时取出复用
 */
public class CacheUtils {

    private static final Map<String, Map<String, String>> RULE_FORMULAS = new ConcurrentHashMap<>();

    private CacheUtils() {
    }

    public static void setRuleFormulas(FormulaCalVo formulaCalVo, Map<String, String> ruleFormulas) {
        String key = key(formulaCalVo);
        if (key == null) {
            return;
        }
        if (ruleFormulas == null) {
            // A null map drops the entry instead, since ConcurrentHashMap rejects null values.
            RULE_FORMULAS.remove(key);
        } else {
            RULE_FORMULAS.put(key, ruleFormulas);
        }
    }

    public static Map<String, String> getRuleFormulas(FormulaCalVo formulaCalVo) {
        String key = key(formulaCalVo);
        return key == null ? null : RULE_FORMULAS.get(key);
    }

    /**
     * 同一模板不同组织、所属期的申报表各有其取数结果
     */
    private static String key(FormulaCalVo formulaCalVo) {
        // No template id means no key, so a set is ignored and a get returns null.
        if (formulaCalVo.getTemplateId() == null) {
            return null;
        }
        Map<String, Object> param = formulaCalVo.getParamMap() == null ? Collections.emptyMap() : formulaCalVo.getParamMap();
        // Missing params print as null: template 9003 with orgid 100 and no period gives
        // 9003#100#null#null.
        return formulaCalVo.getTemplateId() + "#" + param.get("orgid") + "#" + param.get("skssqq") + "#" + param.get("skssqz");
    }
}
