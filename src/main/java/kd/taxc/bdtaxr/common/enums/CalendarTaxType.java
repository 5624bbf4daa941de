/*
 * Pairs each tax type code with the operatecode used to log its operations, and finds a constant
 * from either a tax type or a declaration template type. Several types share one operatecode, such
 * as the five tcret entries.
 */
package kd.taxc.bdtaxr.common.enums;

import kd.taxc.bdtaxr.common.constant.TemplateTypeConstant;

/**
 * 税种类型与记录操作日志的应用（operatecode）
 */
public enum CalendarTaxType {
    ZZS("zzs", "tcvat"),
    FJSF("fjsf", "tcvat"),
    QYSDS("qysds", "tccit"),
    YHS("yhs", "tcsd"),
    FCS("fcs", "tcret"),
    CZTDSYS("cztdsys", "tcret"),
    FCSCZTDSYS("fcscztdsys", "tcret"),
    CCXWS("ccxws", "tcret"),
    LAT("lat", "tcret"),
    XFS("xfs", "tcct"),
    TCWAT("tcwat", "tcwat"),
    TCEPT("tcept", "tcept"),
    TCVVT("tcvvt", "tcvvt"),
    QTSF("qtsf", "totf"),
    QTSF_TY("qtsf_ty", "totf");

    private String type;
    private String operatecode;

    CalendarTaxType(String type, String operatecode) {
        this.type = type;
        this.operatecode = operatecode;
    }

    public String getType() {
        return type;
    }

    public String getOperatecode() {
        return operatecode;
    }

    /**
     * 按税种类型取；传入的是申报表模板类型时按其所属税种类型取
     */
    public static CalendarTaxType getValueByType(String type) {
        // Resolves a template type to its tax type; a null result never matches below, because
        // equals(null) is false.
        String taxType = TemplateTypeConstant.getTypeByValue(type);
        for (CalendarTaxType value : values()) {
            // Accepts either a direct code match or a match on the resolved tax type, and the
            // first constant in declaration order wins.
            if (value.type.equals(type) || value.type.equals(taxType)) {
                return value;
            }
        }
        // Null when neither form matches, so callers must check before reading operatecode.
        return null;
    }
}
