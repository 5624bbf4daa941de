/*
 * Lists the period bases a rule can draw its figure from, each as a short code with a multilingual
 * name. They cover the current-period total, the year-to-date total, figures as of period end and
 * period start, and several prior-period and prior-year figures. The static lookup returns a
 * name's description from its code.
 */
package kd.taxc.bdtaxr.common.enums;

import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;

public enum RuleConfigEnum {

    TOTAL("bqhj", new MultiLangEnumBridge("本期合计", "RuleConfigEnum_0", "taxc-bdtaxr-common")),
    CUMULATIVE("bnlj", new MultiLangEnumBridge("本年累计", "RuleConfigEnum_1", "taxc-bdtaxr-common")),
    TOEND("jzqms", new MultiLangEnumBridge("截至期末数", "RuleConfigEnum_2", "taxc-bdtaxr-common")),
    TOBEGIN("jzqcs", new MultiLangEnumBridge("截至期初数", "RuleConfigEnum_3", "taxc-bdtaxr-common")),

    /**
     * From here on, constants are named after their codes. Lookups go by code only, so constant
     * names do not affect getRuleConfigName.
     */
    SQQMS("sqqms", new MultiLangEnumBridge("上期期末数", "RuleConfigEnum_4", "taxc-bdtaxr-common")),
    SNLJS("snljs", new MultiLangEnumBridge("上年累计数", "RuleConfigEnum_5", "taxc-bdtaxr-common")),
    SNXQS("snxqs", new MultiLangEnumBridge("上年下期数", "RuleConfigEnum_6", "taxc-bdtaxr-common")),
    SNZHQS("snzhqs", new MultiLangEnumBridge("上年最后一期数", "RuleConfigEnum_7", "taxc-bdtaxr-common")),
    SNTQS("sntqs", new MultiLangEnumBridge("上年同期数", "RuleConfigEnum_8", "taxc-bdtaxr-common")),
    SNXXQS("snxxqs", new MultiLangEnumBridge("上年下下期数", "RuleConfigEnum_9", "taxc-bdtaxr-common"));

    private String ruleConfigCode;
    private MultiLangEnumBridge ruleConfigName;


    RuleConfigEnum(String ruleConfigCode, MultiLangEnumBridge ruleConfigName) {
        this.ruleConfigCode = ruleConfigCode;
        this.ruleConfigName = ruleConfigName;
    }

    public String getRuleConfigCode() {
        return ruleConfigCode;
    }

    public MultiLangEnumBridge getRuleConfigName() {
        return ruleConfigName;
    }

    /**
     * Unlike the instance getter of the same name, which returns the bridge, this returns the
     * description text of the first exact code match. It returns null for an unknown code.
     */
    public static String getRuleConfigName(String ruleConfigCode){
        for (RuleConfigEnum value : RuleConfigEnum.values()) {
            if (value.getRuleConfigCode().equals(ruleConfigCode)) {
                return value.ruleConfigName.getDescription();
            }
        }
        return null;
    }
}
