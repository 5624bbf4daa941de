/*
 * Maps a tax code to the metadata id of its accrual draft page. getMetaDataidByType returns the
 * first constant whose code equals the argument, or an empty string when none does, null included.
 * Codes 7, 8, 9, 11, 18 and the long code of TAX_SZYS all share tcret_fcs_accrual_draft.
 */
package kd.taxc.bdtaxr.common.mq.oversea;

public enum TjsjjtMetadataidEnum {

     TAX_ZZS("1", "tcvat_sjjt_draft_query")//增值税
    ,TAX_QYS("3", "tccit_sjjt_list")//企业所得税
    ,TAX_YHS("8", "tcret_fcs_accrual_draft")//印花税
    ,TAX_FCS("7", "tcret_fcs_accrual_draft")//房产税
    ,TAX_CZTDS("9", "tcret_fcs_accrual_draft")//城镇土地使用税
    ,TAX_HBS("18", "tcret_fcs_accrual_draft")//环保税
    ,TAX_CCS("11", "tcret_fcs_accrual_draft")//车船税
    ,TAX_SZYS("1307815368747699200", "tcret_fcs_accrual_draft")//水资源
	;

    private String taxType;
    private String metaDataid;

    TjsjjtMetadataidEnum(String taxType, String metaDataid){
        this.taxType = taxType;
        this.metaDataid = metaDataid;
    }

    public static String getMetaDataidByType(String taxType) {
        for (TjsjjtMetadataidEnum value : TjsjjtMetadataidEnum.values()) {
            if (value.getTaxType().equals(taxType)) {
                return value.getMetaDataid();
            }
        }
        return "";
    }

    public String getTaxType() {
        return taxType;
    }

    public String getMetaDataid() {
        return metaDataid;
    }
    
}
