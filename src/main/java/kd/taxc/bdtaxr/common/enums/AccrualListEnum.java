/*
 * Maps each property-and-behaviour tax constant to a base tax id from BaseTaxCategory and a
 * lowercase accrual template type. valueOfBaseTaxId scans the constants in declaration order and
 * returns the first one whose id matches, or null when none does.
 */
package kd.taxc.bdtaxr.common.enums;

import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;

/**
 * 财产行为税计提列表：基础税种与计提模板类型
 */
public enum AccrualListEnum {
    YHS(BaseTaxCategory.YHS, "yhs"),
    FCS(BaseTaxCategory.FCS, "fcs"),
    CZTDSYS(BaseTaxCategory.CZTDSYS, "cztdsys"),
    HJBHS(BaseTaxCategory.HBS, "hjbhs"),
    CCS(BaseTaxCategory.CCS, "ccs"),
    SZYS(BaseTaxCategory.SZYS, "szys");

    private Long baseTaxId;
    private String taxtype;

    AccrualListEnum(Long baseTaxId, String taxtype) {
        this.baseTaxId = baseTaxId;
        this.taxtype = taxtype;
    }

    public String getTaxtype() {
        return taxtype;
    }

    public static AccrualListEnum valueOfBaseTaxId(Long baseTaxId) {
        for (AccrualListEnum value : values()) {
            // Long.equals compares values, so separately boxed ids still match; a null argument
            // matches nothing.
            if (value.baseTaxId.equals(baseTaxId)) {
                return value;
            }
        }
        return null;
    }
}
