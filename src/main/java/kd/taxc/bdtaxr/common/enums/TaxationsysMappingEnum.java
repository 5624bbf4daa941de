/*
 * Ties each tax system constant to its fixed primary key in bd_taxationsys; for example, CHN maps
 * to 1.
 */
package kd.taxc.bdtaxr.common.enums;

/**
 * 税制（bd_taxationsys）与其主键
 */
public enum TaxationsysMappingEnum {
    /** 中国税制 */
    CHN(1L),
    /** 美国税制 */
    USA(2L),
    /** 德国税制 */
    DEU(3L),
    /** 日本税制 */
    JAP(4L);

    private Long id;

    TaxationsysMappingEnum(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
