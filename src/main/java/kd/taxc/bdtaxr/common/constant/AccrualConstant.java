/*
 * Exposes one constant, read once from TaxationsysMappingEnum.CHN when the class is initialized.
 */
package kd.taxc.bdtaxr.common.constant;

import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;

/**
 * 计提常量
 */
public class AccrualConstant {

    /** 中国税制主键 */
    public static final Long TAXSYSTEM_CHINA = TaxationsysMappingEnum.CHN.getId();

    private AccrualConstant() {
    }
}
