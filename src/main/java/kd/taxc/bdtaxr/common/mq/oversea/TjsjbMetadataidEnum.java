/*
 * Maps a tax code plus an optional subtype key to the metadata id of the list or query page for
 * that declaration. getMetaDataidByType scans the constants in declaration order and returns the
 * first hit, so row order decides which entry wins when a code repeats. With an empty subtype only
 * the code is compared; otherwise both must match exactly. setType changes the subtype held by a
 * shared constant, and every later lookup then sees the new value.
 */
package kd.taxc.bdtaxr.common.mq.oversea;

import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;

public enum TjsjbMetadataidEnum {

    /**
     * Codes 1, 6, 19 and 20 repeat once per value-added tax subtype, and all of these rows share
     * one page except the prepaid group; codes 7, 8, 9 and 18 appear both without a subtype and
     * with ccxws, and the row without a subtype is declared first.
     */
    TAX_ZZS_ZZSYBNSR("1", "zzsybnsr", "tcvat_zzs_declare_list")//增值税一般纳税人申报表
    ,TAX_CSJS_ZZSYBNSR("6", "zzsybnsr", "tcvat_zzs_declare_list")//城市建设
    ,TAX_JYFFJ_ZZSYBNSR("19", "zzsybnsr", "tcvat_zzs_declare_list")//教育费附加
    ,TAX_DFJYFJ_ZZSYBNSR("20", "zzsybnsr", "tcvat_zzs_declare_list")//地方教育费附加
    ,TAX_ZZS_ZZSYBNSR_YBHZ("1", "zzsybnsr_ybhz", "tcvat_zzs_declare_list")
    ,TAX_CSJS_ZZSYBNSR_YBHZ("6", "zzsybnsr_ybhz", "tcvat_zzs_declare_list")//城市建设
    ,TAX_JYFFJ_ZZSYBNSR_YBHZ("19", "zzsybnsr_ybhz", "tcvat_zzs_declare_list")//教育费附加
    ,TAX_DFJYFJ_ZZSYBNSR_YBHZ("20", "zzsybnsr_ybhz", "tcvat_zzs_declare_list")//地方教育费附加
    ,TAX_ZZS_ZZSXGMNSR("1", "zzsxgmnsr", "tcvat_zzs_declare_list")//增值税小规模纳税人申报表
    ,TAX_CSJS_ZZSXGMNSR("6", "zzsxgmnsr", "tcvat_zzs_declare_list")//城市建设
    ,TAX_JYFFJ_ZZSXGMNSR("19", "zzsxgmnsr", "tcvat_zzs_declare_list")//教育费附加
    ,TAX_DFJYFJ_ZZSXGMNSR("20", "zzsxgmnsr", "tcvat_zzs_declare_list")//地方教育费附加
    ,TAX_ZZS_ZZSYBNSR_FZJG("1", "zzsybnsr_fzjg", "tcvat_zzs_declare_list")//增值税一般纳税人申报表(分支机构)
    ,TAX_CSJS_ZZSYBNSR_FZJG("6", "zzsybnsr_fzjg", "tcvat_zzs_declare_list")//城市建设
    ,TAX_JYFFJ_ZZSYBNSR_FZJG("19", "zzsybnsr_fzjg", "tcvat_zzs_declare_list")//教育费附加
    ,TAX_DFJYFJ_ZZSYBNSR_FZJG("20", "zzsybnsr_fzjg", "tcvat_zzs_declare_list")//地方教育费附加
    ,TAX_ZZS_ZZSYBNSR_ZJG("1", "zzsybnsr_zjg", "tcvat_zzs_declare_list")//增值税一般纳税人申报表(总机构)
    ,TAX_CSJS_ZZSYBNSR_ZJG("6", "zzsybnsr_zjg", "tcvat_zzs_declare_list")//城市建设
    ,TAX_JYFFJ_ZZSYBNSR_ZJG("19", "zzsybnsr_zjg", "tcvat_zzs_declare_list")//教育费附加
    ,TAX_DFJYFJ_ZZSYBNSR_ZJG("20", "zzsybnsr_zjg", "tcvat_zzs_declare_list")//地方教育费附加
    ,TAX_ZZS_ZZSYBNSR_YZ_ZJG("1", "zzsybnsr_yz_zjg", "tcvat_zzs_declare_list")
    ,TAX_CSJS_ZZSYBNSR_YZ_ZJG("6", "zzsybnsr_yz_zjg", "tcvat_zzs_declare_list")//城市建设
    ,TAX_JYFFJ_ZZSYBNSR_YZ_ZJG("19", "zzsybnsr_yz_zjg", "tcvat_zzs_declare_list")//教育费附加
    ,TAX_DFJYFJ_ZZSYBNSR_YZ_ZJG("20", "zzsybnsr_yz_zjg", "tcvat_zzs_declare_list")//地方教育费附加
    ,TAX_ZZS_ZZSYBNSR_YZ_FZJG("1", "zzsybnsr_yz_fzjg", "tcvat_zzs_declare_list")
    ,TAX_CSJS_ZZSYBNSR_YZ_FZJG("6", "zzsybnsr_yz_fzjg", "tcvat_zzs_declare_list")//城市建设
    ,TAX_JYFFJ_ZZSYBNSR_YZ_FZJG("19", "zzsybnsr_yz_fzjg", "tcvat_zzs_declare_list")//教育费附加
    ,TAX_DFJYFJ_ZZSYBNSR_YZ_FZJG("20", "zzsybnsr_yz_fzjg", "tcvat_zzs_declare_list")//地方教育费附加
    ,TAX_ZZS_ZZSYBNSR_HZ_ZJG("1", "zzsybnsr_hz_zjg", "tcvat_zzs_declare_list")
    ,TAX_CSJS_ZZSYBNSR_HZ_ZJG("6", "zzsybnsr_hz_zjg", "tcvat_zzs_declare_list")//城市建设
    ,TAX_JYFFJ_ZZSYBNSR_HZ_ZJG("19", "zzsybnsr_hz_zjg", "tcvat_zzs_declare_list")//教育费附加
    ,TAX_DFJYFJ_ZZSYBNSR_HZ_ZJG("20", "zzsybnsr_hz_zjg", "tcvat_zzs_declare_list")//地方教育费附加
    ,TAX_ZZS_ZZSYJSKB("1", "zzsyjskb", "tcvat_prepay_declare_bill")//增值税预缴税款申报表
    ,TAX_CSJS_ZZSYJSKB("6", "zzsyjskb", "tcvat_prepay_declare_bill")//城市建设
    ,TAX_JYFFJ_ZZSYJSKB("19", "zzsyjskb", "tcvat_prepay_declare_bill")//教育费附加
    ,TAX_DFJYFJ_ZZSYJSKB("20", "zzsyjskb", "tcvat_prepay_declare_bill")//地方教育费附加
    ,TAX_QYS("3", "", "tccit_query_report")//企业所得税
    ,TAX_XFS("2", "", "tcct_declare_list")//消费税
    ,TAX_YHS("8", "", "tcsd_yhs_declare_list")//印花税
    ,TAX_FCS("7", "", "tcret_declare_query")//房产税
    ,TAX_SZYS("1307815368747699200", "", "tcwat_declare_query")//水资源
    ,TAX_CZTDS("9", "", "tcret_query_report")//城镇土地使用税
    ,TAX_HBS("18", "", "totf_nssb_query")//环保税
    ,TAX_CCXWS_FCS("7", "ccxws", "tcret_query_report")//财产和行为税
    ,TAX_CCXWS_CZTDS("9", "ccxws", "tcret_query_report")//财产和行为税
    ,TAX_CCXWS_YHS("8", "ccxws", "tcret_query_report")//财产和行为税
    ,TAX_CCXWS_CCS("11", "ccxws", "tcret_query_report")//财产和行为税
    ,TAX_CCXWS_ZYS("5", "ccxws", "tcret_query_report")//财产和行为税
    ,TAX_CCXWS_GDZYS("15", "ccxws", "tcret_query_report")//财产和行为税
    ,TAX_CCXWS_QS("16", "ccxws", "tcret_query_report")//财产和行为税
    ,TAX_CCXWS_TDZZS("10", "ccxws", "tcret_query_report")//财产和行为税
    ,TAX_CCXWS_HBS("18", "ccxws", "tcret_query_report")//财产和行为税
    ,TAX_CCXWS_YYS("17", "ccxws", "tcret_query_report")//财产和行为税
    ,TAX_DFSLJSJJ("1457213022396239872", "", "totf_tysb_declare_main")//地方水利建设基金
    ,TAX_GHJF("1457212597437747200", "", "totf_tysb_declare_main")//工会经费
    ,TAX_CZLJCLF("1457213271932163072", "", "totf_tysb_declare_main")//城镇垃圾处理费
    ,TAX_DWFHF("1744188677522933760", "", "totf_tysb_declare_main")
    ,TAX_GHCBJ("1549371200977776640", "", "totf_tysb_declare_main")
    ,TAX_WHSYJSF("1457213499691257856", "", "totf_whsyjs_declare_query")//文化事业建设费
    ,TAX_CJRJYBZJ("1494840676213682176", "", "totf_jybz_declare_query")//残疾人就业保障金
	;

    /**
     * Tax kind code, compared with String.equals during lookup.
     */
    private String taxType;
    /**
     * Subtype key, compared only when the lookup is given a non-empty subtype; setType can replace
     * it at run time.
     */
    private String type;
    private String metaDataid;

    TjsjbMetadataidEnum(String taxType, String type, String metaDataid){
        this.taxType = taxType;
        this.type = type;
        this.metaDataid = metaDataid;
    }

    /**
     * Returns the metadata id of the first constant that matches the code, and the subtype if one
     * is given, or an empty string when none matches, which includes a null taxType. Example:
     * ("7", empty) hits TAX_FCS and gives tcret_declare_query, while ("7", "ccxws") gives
     * tcret_query_report; ("11", empty) still finds TAX_CCXWS_CCS because it is the only row with
     * code 11.
     */
    public static String getMetaDataidByType(String taxType, String type) {
        for (TjsjbMetadataidEnum value : TjsjbMetadataidEnum.values()) {
        	// The emptiness test is on the argument and is repeated for every constant; with no
        	// subtype the first row sharing the code wins, so "1" resolves through
        	// TAX_ZZS_ZZSYBNSR.
        	if(EmptyCheckUtils.isEmpty(type)) {
        		// 如果税种没有细分,type 参数传空即可
        		if (value.getTaxType().equals(taxType)) {
        			return value.getMetaDataid();
                }
        	}else {
	            // Both fields must match exactly; a code paired with an unknown subtype falls
	            // through to the empty result rather than to a code-only match.
	            if (value.getTaxType().equals(taxType) && value.getType().equals(type)) {
	                return value.getMetaDataid();
	            }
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

    public String getType() {
        return type;
    }

    /**
     * Overwrites the subtype of this constant for every caller, which changes the row that later
     * subtype lookups find; returns the same constant for chaining.
     */
    public TjsjbMetadataidEnum setType(String type) {
        this.type = type;
        return this;
    }
    
}
