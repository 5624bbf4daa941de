/*
 * Ties each financial report template number to its accounting standard name and a newrule flag.
 * No lookup method is defined, so callers scan values() and compare getTemplateNumber.
 */
package kd.taxc.bdtaxr.common.enums;

import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;

/**
 * 财务报表模板适用的会计准则/制度及是否执行新准则（yes/no，无需区分时为空）
 */
public enum FinanceAccountingStandardsEnum {
    /**
     * FR0001, FR0002 and FR0005 share one standard name and resource id, and differ only in
     * newrule: FR0001 is no, the other two are yes.
     */
    FR0001("FR0001", new MultiLangEnumBridge("一般企业会计准则", "DeclareCheckFacility_40", "taxc-bdtaxr-common"), "no"),
    FR0002("FR0002", new MultiLangEnumBridge("一般企业会计准则", "DeclareCheckFacility_40", "taxc-bdtaxr-common"), "yes"),
    FR0005("FR0005", new MultiLangEnumBridge("一般企业会计准则", "DeclareCheckFacility_40", "taxc-bdtaxr-common"), "yes"),
    /**
     * An empty newrule marks standards where old and new rules are not told apart; callers should
     * test for empty rather than for no.
     */
    FR0003("FR0003", new MultiLangEnumBridge("小企业会计准则", "DeclareCheckFacility_41", "taxc-bdtaxr-common"), ""),
    FR0004("FR0004", new MultiLangEnumBridge("企业会计制度", "DeclareCheckFacility_42", "taxc-bdtaxr-common"), ""),
    FR0011("FR0011", new MultiLangEnumBridge("银行企业会计准则", "DeclareCheckFacility_44", "taxc-bdtaxr-common"), "");

    private String templateNumber;
    /**
     * Built from a default name, a resource id and a resource project.
     */
    private MultiLangEnumBridge accountStandard;
    private String newrule;

    FinanceAccountingStandardsEnum(String templateNumber, MultiLangEnumBridge accountStandard, String newrule) {
        this.templateNumber = templateNumber;
        this.accountStandard = accountStandard;
        this.newrule = newrule;
    }

    public String getTemplateNumber() {
        return templateNumber;
    }

    public MultiLangEnumBridge getAccountStandard() {
        return accountStandard;
    }

    public String getNewrule() {
        return newrule;
    }
}
