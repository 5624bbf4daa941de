/*
 * Pairs rule configuration form ids with rule type codes and resolves a form id to its code. The
 * form ids are all distinct, but the codes are not. The shared "_inh" and "_inf" variants reuse
 * their base code, and RDESD_COST and RDESD_GXGJ both use "RULE-COST-RULE". The mapping therefore
 * runs one way only: one form id gives one code, while one code can stand for several forms. Codes
 * mix hyphen and underscore separators, so they must be copied character for character.
 */
package kd.taxc.bdtaxr.common.enums;

public enum RuleCodeEnum {

    CIT_PREFERENTIAL("tccit_preferential_item", "RULE-CIT-YJ-YHXM"),
    CIT_DEPRECIATE("tccit_depreciate_rule", "RULE-CIT-YJ-ZCJSZJTX"),
    VAT_ROLL_OUT("tcvat_rule_rollout", "RULE-VAT-TOIT-0000"),
    VAT_DIFF("tcvat_rule_diff", "RULE-VAT-DIFF-0000"),
    VAT_REDUCE("tcvat_rule_deduction", "RULE-VAT-RELEFS-0000"),
    VAT_PREPAY("tcvat_rule_prepay", "RULE-VAT-PREPAY-0001"),
    VAT_PREPAY_GX("tcvat_rule_prepay_inh", "RULE-VAT-PREPAY-0001"), // 增值税预缴-共享
    VAT_INPUT("tcvat_rule_deduct", "RULE-VAT-INPUT-0001"),
    VAT_JZJT("tcvat_rule_jzjt_jxse", "RULE-VAT-INPUT-0002"),
    ICTM_PRICE("ictm_pricing_rules", "RULE-ICTM-PRICE-0001"),
    CIT_PROFITS_RULE("tccit_profits_rule", "RULE-PROFITS-0001"),
    CIT_OTHER_RULE("tccit_other_rule", "RULE-CIT-YJ-QT"),
    CIT_STANDBOOK_RULE("tccit_standbook_rule_item", "RULE-STANDBOOK-SKFTBLSYS"),
    //附加税（费）详细申报
    LVAT_YJ("tcret_lvat_rule", "RULE_TCRET_LVAT_YJ"),
    VAT_TZ_APPORTION("tcvat_rule_apportion","RULE-VAT-APPORTION-0001"),
    //增值税共享增值税申报规则
    VAT_TZ_APPORTION_INH("tcvat_rule_apportion_inh","RULE-VAT-APPORTION-0001"),
    //不动产租金房产税不动产中租金汇总
    RULE_TCRET_FCCZZJ("tcret_rule_fcczzj","RULE_TCRET_FCCZZJ"),
    //三类基金配置表
    OTF_WATERFUND("totf_rule_waterfund","RULE_OTF_WATERFUND"),
    //增值税未开票收入
    VAT_TZ_WKPSR("tcvat_rule_wkpsr","RULE-VAT-UNINRE-0001"),
    //增值税共享-未开票收入
    VAT_TZ_WKPSR_INH("tcvat_rule_wkpsr_inh","RULE-VAT-UNINRE-0001"),
    //基金台账
    OTF_WHSYJSF("totf_rule_whsyjsf","RULE_OTF_WHSYJSFACCOUNT"),
    //增值税农产品抵扣
    VAT_NCP_PRODUCT("tcvat_ncp_product_rule","RULE-VAT-NCP-0001"),
    VAT_NCP("tcvat_ncp_rule","RULE-VAT-NCP-0002"),
    //增值税纳税申报既征即退证明单
    VAT_REFUND("tcvat_rule_refund","RULE-VAT-REFUND-0001"),
    VAT_INVOICEE("tcvat_rule_incomeproject","RULE-VAT-INVOICE-0001"),
    RDESD_COST("rdesd_rule_fygjlx","RULE-COST-RULE"),//费用工具类型
    RDESD_FYFT("rdesd_rule_fyftgz", "RULE-RND-FYFT"),//费用分摊规则
    //增值税纳税申报附加信息当中的销项明细
    VAT_INVOICEE_OUT("tcvat_rule_outputproject","RULE-VAT-INVOICE-0002"),
    RDESD_GXGJ("rdesd_rule_gxfygj", "RULE-COST-RULE"),//共享费用规则
    VAT_PERPRE("tcvat_rule_perpre","RULE-VAT-PERPRE-0001"),//小规模个人产生规则
    VAT_MDTS("tcvat_rule_mdts","RULE-VAT-MDTS-0001"),//小规模免抵退税附加信息
    LVAT_YJ_GX("tcret_lvat_rule_inf","RULE_TCRET_LVAT_YJ"),//附加税（费）详细申报 共享
    RULE_TCRET_RT("tcret_zys_rule","RULE_TCRET_RT"), //资源税自产或委托加工
    //汇总基金申报规则
    RULE_OTF_TYSBTZ_STBCBCF("totf_rule_stbcbcf","RULE_OTF_TYSBTZ_STBCBCF");

    private String formId;
    private String ruleTypeCode;

    /**
     * The entry argument is stored as formId, the key that getRuleType matches against.
     */
    RuleCodeEnum(String entry, String ruleTypeCode) {
        this.formId = entry;
        this.ruleTypeCode = ruleTypeCode;
    }

    public String getFormId() {
        return formId;
    }

    public String getRuleTypeCode() {
        return ruleTypeCode;
    }

    /**
     * Returns the code of the first exact, case-sensitive form id match. For example,
     * "tcvat_rule_prepay_inh" gives "RULE-VAT-PREPAY-0001", the same code as "tcvat_rule_prepay".
     * An unknown or null form id gives null.
     */
    public static String getRuleType(String formId) {
        for (RuleCodeEnum value : RuleCodeEnum.values()) {
            if (value.getFormId().equals(formId)) {
                return value.ruleTypeCode;
            }
        }
        return null;
    }
}
