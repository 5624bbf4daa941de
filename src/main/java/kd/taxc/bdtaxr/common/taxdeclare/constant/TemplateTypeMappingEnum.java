/*
 * Maps the string codes of tax declaration template types to display descriptions. Each constant
 * stores one code and one MultiLangEnumBridge, both set only in the constructor. getDescription
 * asks the bridge for its text on every call. getDescByCode scans the constants in declaration
 * order to turn a stored code into that text, so callers that only hold the code never need the
 * constant itself.
 */
package kd.taxc.bdtaxr.common.taxdeclare.constant;

import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;

/**
 * 税种模板类型映射
 *
 */
public enum TemplateTypeMappingEnum {
    /**
     * Each constant passes a lowercase or mixed-case code, then a bridge built from a Chinese
     * default text, a key of the form TemplateTypeMappingEnum_N and the shared
     * "taxc-bdtaxr-common" string. Every code here is a distinct non-null literal, so any code
     * finds at most one constant.
     */
    ZZSYBNSR("zzsybnsr", new MultiLangEnumBridge("增值税一般纳税人", "TemplateTypeMappingEnum_0", "taxc-bdtaxr-common")),
    ZZSXGMNSR("zzsxgmnsr", new MultiLangEnumBridge("增值税小规模纳税人", "TemplateTypeMappingEnum_1", "taxc-bdtaxr-common")),
    FJSF("fjsf", new MultiLangEnumBridge("附加税费", "TemplateTypeMappingEnum_2", "taxc-bdtaxr-common")),
    ZZSYBNSR_FZJG("zzsybnsr_fzjg", new MultiLangEnumBridge("一般纳税人分支机构汇总申报", "TemplateTypeMappingEnum_3", "taxc-bdtaxr-common")),
    ZZSYBNSR_YBHZ("zzsybnsr_ybhz", new MultiLangEnumBridge("一般纳税人总机构一般企业汇总申报", "TemplateTypeMappingEnum_4", "taxc-bdtaxr-common")),
    ZZSYBNSR_HZ_ZJG("zzsybnsr_hz_zjg", new MultiLangEnumBridge("一般企业汇总申报仅汇总", "TemplateTypeMappingEnum_5", "taxc-bdtaxr-common")),
    ZZSYBNSR_YZ_ZJG("zzsybnsr_yz_zjg", new MultiLangEnumBridge("一般企业汇总申报预征方式总机构", "TemplateTypeMappingEnum_6", "taxc-bdtaxr-common")),
    ZZSYBNSR_YZ_FZJG("zzsybnsr_yz_fzjg", new MultiLangEnumBridge("一般企业汇总申报预征方式分支机构", "TemplateTypeMappingEnum_7", "taxc-bdtaxr-common")),
    QYSDSJB("qysdsjb", new MultiLangEnumBridge("企业所得税季报", "TemplateTypeMappingEnum_8", "taxc-bdtaxr-common")),
    QYSDS_HDZS_JB("qysds_hdzs_jb", new MultiLangEnumBridge("核定所得税季报", "TemplateTypeMappingEnum_9", "taxc-bdtaxr-common")),
    QYSDSNB("qysdsnb", new MultiLangEnumBridge("企业所得税年报", "TemplateTypeMappingEnum_10", "taxc-bdtaxr-common")),
    QYSDSNB_FZJG("qysdsnb_fzjg", new MultiLangEnumBridge("分支机构企业所得税年报", "TemplateTypeMappingEnum_11", "taxc-bdtaxr-common")),
    QYSDS_HDZS_NB("qysds_hdzs_nb", new MultiLangEnumBridge("核定所得税年报", "TemplateTypeMappingEnum_12", "taxc-bdtaxr-common")),
    CCXWS("ccxws", new MultiLangEnumBridge("财产和行为税申报表", "TemplateTypeMappingEnum_13", "taxc-bdtaxr-common")),
    YHS("yhs", new MultiLangEnumBridge("印花税", "TemplateTypeMappingEnum_14", "taxc-bdtaxr-common")),
    FCSCZTDSYS("fcscztdsys", new MultiLangEnumBridge("房产及城镇土地使用税", "TemplateTypeMappingEnum_15", "taxc-bdtaxr-common")),
    SZYSA("szys_a", new MultiLangEnumBridge("水资源税纳税申报表A", "TemplateTypeMappingEnum_16", "taxc-bdtaxr-common")),
    SZYSB("szys_b", new MultiLangEnumBridge("水资源税纳税申报表B", "TemplateTypeMappingEnum_17", "taxc-bdtaxr-common")),
    LATQS("latqs", new MultiLangEnumBridge("土地增值税清算税源", "TemplateTypeMappingEnum_18", "taxc-bdtaxr-common")),
    LATYJ("latyj", new MultiLangEnumBridge("土地增值税预缴税源", "TemplateTypeMappingEnum_19", "taxc-bdtaxr-common")),
    LATWP("latwp", new MultiLangEnumBridge("土地增值税尾盘税源", "TemplateTypeMappingEnum_20", "taxc-bdtaxr-common")),
    TCEPT("tcept", new MultiLangEnumBridge("环保税", "TemplateTypeMappingEnum_21", "taxc-bdtaxr-common")),
    TCRT("tcrt", new MultiLangEnumBridge("资源税    ", "TemplateTypeMappingEnum_22", "taxc-bdtaxr-common")),
    YYS("yys", new MultiLangEnumBridge("烟叶税", "TemplateTypeMappingEnum_23", "taxc-bdtaxr-common")),
    TCVVT("tcvvt", new MultiLangEnumBridge("车船税", "TemplateTypeMappingEnum_24", "taxc-bdtaxr-common")),
    TVPT("tvpt", new MultiLangEnumBridge("车辆购置税", "TemplateTypeMappingEnum_25", "taxc-bdtaxr-common")),
    DRAWBACK("drawback", new MultiLangEnumBridge("出口退税", "TemplateTypeMappingEnum_26", "taxc-bdtaxr-common")),
    DKDJ("dkdj", new MultiLangEnumBridge("代扣代缴", "TemplateTypeMappingEnum_27", "taxc-bdtaxr-common")),
    KJQYSDS("kjqysds", new MultiLangEnumBridge("扣缴企业所得税报告", "TemplateTypeMappingEnum_28", "taxc-bdtaxr-common")),
    ETRSC("etrsc", new MultiLangEnumBridge("生产企业出口退税明细", "TemplateTypeMappingEnum_29", "taxc-bdtaxr-common")),
    ETRSCSUM("etrscsum", new MultiLangEnumBridge("生产企业出口退税汇总", "TemplateTypeMappingEnum_30", "taxc-bdtaxr-common")),
    QTSF_TYSBB("qtsf_tysbb", new MultiLangEnumBridge("通用申报表（税及附征税费）", "TemplateTypeMappingEnum_31", "taxc-bdtaxr-common")),
    QTSF_FSSTYSBB("qtsf_fsstysbb", new MultiLangEnumBridge("非税收入通用申报表", "TemplateTypeMappingEnum_32", "taxc-bdtaxr-common")),
    WHSYJSF("whsyjsf", new MultiLangEnumBridge("文化事业建设费", "TemplateTypeMappingEnum_33", "taxc-bdtaxr-common")),
    QHJTYDBS("qhjtydbs", new MultiLangEnumBridge("千户集团报送", "TemplateTypeMappingEnum_34", "taxc-bdtaxr-common")),
    ZDSYBS_YD("zdsybs_yd", new MultiLangEnumBridge("重点税源报表（月度）", "TemplateTypeMappingEnum_35", "taxc-bdtaxr-common")),
    ZDSYBS_JD("zdsybs_jd", new MultiLangEnumBridge("重点税源报表（季度）", "TemplateTypeMappingEnum_36", "taxc-bdtaxr-common")),
    SDSJT_BD("sdsjt_bd", new MultiLangEnumBridge("所得税计提(本地)", "TemplateTypeMappingEnum_37", "taxc-bdtaxr-common")),
	SDSJT_JT("sdsjt_jt", new MultiLangEnumBridge("所得税计提(集团)", "TemplateTypeMappingEnum_38", "taxc-bdtaxr-common")),
	JTYSBBD_BD("jtysbbd_bd", new MultiLangEnumBridge("计提与申报比对（本地）", "TemplateTypeMappingEnum_39", "taxc-bdtaxr-common")),	
	JTYSBBD_JT("jtysbbd_jt", new MultiLangEnumBridge("计提与申报比对（集团）", "TemplateTypeMappingEnum_40", "taxc-bdtaxr-common")),
    RDESD_YHMX("rdesd_yhmx", new MultiLangEnumBridge("研发加计优惠明细表", "TemplateTypeMappingEnum_41", "taxc-bdtaxr-common")),
    TCVAT_TAXREFUND("tcvat_taxrefund", new MultiLangEnumBridge("退（抵）税申请表", "TemplateTypeMappingEnum_42", "taxc-bdtaxr-common")),
    TOTF_CJRJYBZJ("totf_cjrjybzj", new MultiLangEnumBridge("残疾人就业保障金缴费申报表", "TemplateTypeMappingEnum_43", "taxc-bdtaxr-common")),
    /**
     * The code "hnte_fzzhz" does not follow the constant name's rdesd_ prefix, and lookups go by
     * this code, not by the name.
     */
    RDESD_HNTE_FZZHZ("hnte_fzzhz", new MultiLangEnumBridge("高新辅助账汇总表", "TemplateTypeMappingEnum_44", "taxc-bdtaxr-common")),
    RDESD_GXQYYHMX("rdesd_gxqyyhmx", new MultiLangEnumBridge("高新技术企业优惠明细表", "TemplateTypeMappingEnum_45", "taxc-bdtaxr-common")),
    /**
     * These codes keep their uppercase letters, and getDescByCode compares exactly. For example,
     * "Overseas_VAT" finds this constant, while "overseas_vat" falls through to the empty-string
     * result.
     */
    OVERSEAS_VAT("Overseas_VAT", new MultiLangEnumBridge("海外增值税", "TemplateTypeMappingEnum_46", "taxc-bdtaxr-common")),
    OVERSEAS_CIT("Overseas_CIT", new MultiLangEnumBridge("海外所得税", "TemplateTypeMappingEnum_47", "taxc-bdtaxr-common")),
    USA_CIT("USA_CIT", new MultiLangEnumBridge("海外所得税(美国)", "TemplateTypeMappingEnum_48", "taxc-bdtaxr-common")),
    /**
     * The financial report codes FR0001 to FR0011 are matched as given, with uppercase FR and
     * leading zeros. "FR1" would therefore not match FR0001.
     */
    FR0001("FR0001", new MultiLangEnumBridge("财务报表（一般企业_未执行）", "TemplateTypeMappingEnum_49", "taxc-bdtaxr-common")),
    FR0002("FR0002", new MultiLangEnumBridge("财务报表（一般企业_已执行）", "TemplateTypeMappingEnum_50", "taxc-bdtaxr-common")),
    FR0003("FR0003", new MultiLangEnumBridge("财务报表（小企业会计准则）", "TemplateTypeMappingEnum_51", "taxc-bdtaxr-common")),
    FR0004("FR0004", new MultiLangEnumBridge("财务报表（企业会计制度）", "TemplateTypeMappingEnum_52", "taxc-bdtaxr-common")),
    FR0011("FR0011", new MultiLangEnumBridge("财务报表（金融企业会计准则）", "TemplateTypeMappingEnum_53", "taxc-bdtaxr-common")),
    XFSJFJ("xfsjfj", new MultiLangEnumBridge("消费税及附加", "TemplateTypeMappingEnum_54", "taxc-bdtaxr-common")),
    NCPDG_IMPORT("ncpdg_import", new MultiLangEnumBridge("农产品核定扣除计算抵扣申报表", "TemplateTypeMappingEnum_55", "taxc-bdtaxr-common"));
    /**
     * The code and the bridge are assigned only in the constructor, and no shown method changes
     * them afterwards. Each constant therefore keeps the pair it was declared with.
     */
    private String code;
    private MultiLangEnumBridge bridge;


    /**
     * Enum constructors run once per constant when the class initializes, so each bridge instance
     * is shared by all callers of that constant.
     */
    TemplateTypeMappingEnum(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    /**
     * The text is fetched from the bridge on each call rather than cached here. Repeated calls
     * therefore rely on whatever loadKDString returns at that moment.
     */
    public String getDescription(){
        return this.bridge.loadKDString();
    }

    /**
     * Returns the exact code stored for the constant, which is the key getDescByCode matches
     * against.
     */
    public String getCode() {
        return code;
    }

    /**
     * Walks values() in declaration order and returns the description of the first constant whose
     * code equals the argument. Because equals is called on the stored code rather than on the
     * argument, a null argument simply matches nothing instead of throwing. For example,
     * getDescByCode("fjsf") reaches FJSF as the third constant and returns its description, while
     * getDescByCode("FJSF") returns "".
     */
    public static String getDescByCode(String code) {
        for(TemplateTypeMappingEnum value:values()){
            if(value.getCode().equals(code)){
                return value.getDescription();
            }
        }
        // Reached for null, unknown, or differently cased codes, so callers get an empty string
        // rather than null and cannot tell these cases apart.
        return "";
    }
}
