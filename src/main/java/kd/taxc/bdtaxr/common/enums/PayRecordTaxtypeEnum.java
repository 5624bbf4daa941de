/*
 * Links each base tax category id from BaseTaxCategory to the lowercase tax type code used by
 * payment master files and tax completion certificates, and converts in both directions. Every
 * lookup scans the constants in declaration order and returns the first match. A miss gives an
 * empty string rather than null, so a result needs an isEmpty check, not a null check.
 */
package kd.taxc.bdtaxr.common.enums;

import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;

/**
 * 缴款主文件 、完税证明对应基础表之税种枚举
 *
 */
public enum PayRecordTaxtypeEnum {

    ZZS(BaseTaxCategory.ZZS, "zzs"),
    QYSDS(BaseTaxCategory.QYSDS, "qysds"),
    YHS(BaseTaxCategory.YHS, "yhs"),
    FCS(BaseTaxCategory.FCS, "fcs"),
    FJSF(BaseTaxCategory.FJSF, "fjsf"),
    CZTDSYS(BaseTaxCategory.CZTDSYS, "cztdsys"),
    HBS(BaseTaxCategory.HBS, "hbs"),
    XFS(BaseTaxCategory.XFS, "xfs"),
    ZYS(BaseTaxCategory.ZYS, "zys"),
    SZYS(BaseTaxCategory.SZYS, "szys"),
    CSWHJSS(BaseTaxCategory.CSWHJSS, "cswhjss"),
    JYFFJ(BaseTaxCategory.JYFFJ, "jyffj"),
    DFJYFJ(BaseTaxCategory.DFJYFFJ, "dfjyfj"),
    CCS(BaseTaxCategory.CCS, "ccs"),
    QS(BaseTaxCategory.QS, "qs"),
    TVPT(BaseTaxCategory.TVPT, "tvpt"),
    GDZYS(BaseTaxCategory.GDZYS, "gdzys"),
    TDZZS(BaseTaxCategory.TDZZS, "tdzzs"),
    YYS(BaseTaxCategory.YYS, "yys"),
    GHJF(BaseTaxCategory.GHJF, "ghjf"),
    SLJSJJ(BaseTaxCategory.SLJSJJ, "sljsjj"),
    LJCLF(BaseTaxCategory.LJCLF, "ljclf"),
    WHSYJSF(BaseTaxCategory.WHSYJSF, "whsyjsf"),
    GHCBJ(BaseTaxCategory.GHCBJ, "ghcbj"),
    DWFHF(BaseTaxCategory.DWFHF, "dwfhf"),
    TOTF_CJRJYBZJ(BaseTaxCategory.CJRJYBZJ, "totf_cjrjybzj");

    private Long baseTaxId;
    private String taxtype;

    PayRecordTaxtypeEnum(Long baseTaxId, String taxtype) {
        this.baseTaxId = baseTaxId;
        this.taxtype = taxtype;
    }


    public Long getBaseTaxId() {
        return baseTaxId;
    }

    public String getTaxtype() {
        return taxtype;
    }

    /**
     * Compares with Long.equals, so the argument matches only a Long of the same value. A null
     * argument matches nothing and yields "".
     */
    public static String getTaxtypeByBaseTaxId(Long baseTaxId) {
        for (PayRecordTaxtypeEnum value : PayRecordTaxtypeEnum.values()) {
            if (value.getBaseTaxId().equals(baseTaxId)) {
                return value.taxtype;
            }
        }
        return "";
    }

    /**
     * The stored id is turned into decimal text with String.valueOf and compared as a string. A
     * match therefore needs the exact plain form: an id of 1 matches "1", but " 1" or "01" return
     * "".
     */
    public static String getTaxtypeByBaseTaxId(String baseTaxId) {
        for (PayRecordTaxtypeEnum value : PayRecordTaxtypeEnum.values()) {
            if (String.valueOf(value.getBaseTaxId()).equals(baseTaxId)) {
                return value.taxtype;
            }
        }
        return "";
    }

    /**
     * Reverse lookup, returning the id as decimal text, or "" on a miss. The comparison is
     * case-sensitive, so "ZZS" finds nothing, and a null code never equals a stored one.
     */
    public static String getBaseTaxIdByTaxtype(String taxtype) {
        for (PayRecordTaxtypeEnum value : PayRecordTaxtypeEnum.values()) {
            if (String.valueOf(value.getTaxtype()).equals(taxtype)) {
                return String.valueOf(value.getBaseTaxId());
            }
        }
        return "";
    }
}
