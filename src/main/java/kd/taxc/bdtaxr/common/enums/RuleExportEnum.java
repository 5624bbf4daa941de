/*
 * Groups rule entity form ids into export types, each keyed by a short type code, so a caller can
 * fetch the entities to export for one type. The lists cannot grow or shrink: Arrays.asList
 * rejects add and remove, and singletonList rejects any change.
 */
package kd.taxc.bdtaxr.common.enums;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public enum RuleExportEnum {
    TCVAT("tcvat",
            Arrays.asList("tcvat_rule_income", "tcvat_rule_rollout", "tcvat_rule_diff", "tcvat_rule_deduction",
                    "tcvat_rule_deduct","tcvat_rule_jzjt_jxse","tcvat_rule_perpre","tcvat_rule_mdts","tcvat_rule_apportion")),
    TCCIT("tccit",
            Arrays.asList("tccit_preferential_item", "tccit_depreciate_rule",
                    "tccit_profits_rule", "tccit_other_rule", "tccit_standbook_rule_item", "tccit_year_rule")),
    TCRET("tcret",Arrays.asList("tcsd_rule_cqzysj","tcsd_rule_yshtpz","tcsd_rule_zjzb","tcret_rule_fcczzj")),
    SLJSZXSR("sljszxsr",Collections.singletonList("totf_rule_waterfund")),
    WHSYJSFYZSR("whsyjsfyzsr",Collections.singletonList("totf_rule_whsyjsf"));
    private String type;
    private List<String> entityList;

    RuleExportEnum(String type, List<String> entityList) {
        this.type = type;
        this.entityList = entityList;
    }

    /**
     * Matches the type exactly and case-sensitively, returning null when no constant has that
     * type.
     */
    public static RuleExportEnum getRuleExportEnum(String type) {
        for (RuleExportEnum ruleExportEnum : RuleExportEnum.values()) {
            if (ruleExportEnum.getType().equals(type)) {
                return ruleExportEnum;
            }
        }
        return null;
    }

    public String getType() {
        return type;
    }

    /**
     * Each enum constant exists once per class loader, so this change is seen by every later
     * caller of getType and getRuleExportEnum.
     */
    public void setType(String type) {
        this.type = type;
    }

    public List<String> getEntityList() {
        return entityList;
    }

    /**
     * Replaces the fixed list on the single shared constant, so every later getEntityList call
     * returns the new list.
     */
    public void setEntityList(List<String> entityList) {
        this.entityList = entityList;
    }
}
