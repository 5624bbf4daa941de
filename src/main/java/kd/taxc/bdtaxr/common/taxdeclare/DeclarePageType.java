/*
 * Lists the wizard pages opened by the declare and working-paper steps. Each constant sets the
 * page entity, its show type and a toolbar right margin, all read through getters.
 */
package kd.taxc.bdtaxr.common.taxdeclare;

/**
 * 申报/底稿向导的页签：每一步打开的页面（实体、打开方式：Form 表单、Bill 单据、BillList 列表）与工具栏右边距
 */
public enum DeclarePageType {
    /** 城建税及附加：第一步底稿 */
    TCCT_PAGE1("tcct_draft_edit", "Bill", "110px"),
    /** 增值税预缴：第一步预缴申报 */
    TCVAT_PREPAY_PAGE1("tcvat_prepay_declare_bill", "Bill", "70px"),
    /** 企业所得税年报：第二至四步 */
    TCCIT_Y_PAGE2("tccit_profits_rule", "Form", "70px"),
    TCCIT_Y_PAGE3("tccit_other_rule", "Form", "70px"),
    TCCIT_Y_PAGE4("tccit_preferential_item", "Form", "70px"),
    /** 企业所得税季报：第二步 */
    TCCIT_S_PAGE2("tccit_seasonal_declare", "Form", "0px");

    private final String entity;
    private final String showType;
    /**
     * Toolbar right margin as a CSS length string, such as "70px" for the three annual income-tax
     * form pages.
     */
    private final String style;

    DeclarePageType(String entity, String showType, String style) {
        this.entity = entity;
        this.showType = showType;
        this.style = style;
    }

    public String getEntity() {
        return entity;
    }

    public String getShowType() {
        return showType;
    }

    public String getStyle() {
        return style;
    }
}
