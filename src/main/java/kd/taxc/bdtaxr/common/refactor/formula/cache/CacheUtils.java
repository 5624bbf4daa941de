/*
 * Process-wide cache that maps template ids to rule-formula result maps. It is backed by a
 * ConcurrentHashMap, so threads can store and read without locking. A null map removes the entry,
 * and a null id is ignored on store and yields null on read. The map is stored by reference, so
 * later changes by the caller are visible to readers.
 */
package kd.taxc.bdtaxr.common.refactor.formula.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 规则公式（R公式）取数结果缓存，按模板id存放；初始化计算时放入，单元格联动计算时取出复用
 */
public class CacheUtils {

    private static final Map<Long, Map<String, String>> RULE_FORMULAS = new ConcurrentHashMap<>();

    private CacheUtils() {
    }

    public static void setRuleFormulas(Long templateId, Map<String, String> ruleFormulas) {
        if (templateId == null) {
            return;
        }
        if (ruleFormulas == null) {
            RULE_FORMULAS.remove(templateId);
        } else {
            RULE_FORMULAS.put(templateId, ruleFormulas);
        }
    }

    public static Map<String, String> getRuleFormulas(Long templateId) {
        return templateId == null ? null : RULE_FORMULAS.get(templateId);
    }
}
