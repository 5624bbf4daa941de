/*
 * Maps each tax or fee of the declaration center (nssbTaxCode) to its code and primary key
 * registered on the base platform, plus a multi-language display name. The static lookups scan
 * values() in declaration order and return the first match. Constants are shared singletons, so
 * the setters change the mapping for every later lookup in the same JVM.
 */
package kd.taxc.bdtaxr.common.mq;

import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;

public enum DeclareTaxType {
    /**
     * Constant arguments are, in order: declaration-center code, base tax code, display name, and
     * optional base key. Several codes repeat: "9999" appears many times, and "020" with key 20
     * appears twice.
     */
    ZZS("zzs", "001", new MultiLangEnumBridge("增值税", "DeclareTaxType_0", "taxc-bdtaxr-common"), 1L),
    XFS("xfs", "002", new MultiLangEnumBridge("消费税", "DeclareTaxType_1", "taxc-bdtaxr-common"), 2L),
    QYSDS("qysds", "003", new MultiLangEnumBridge("企业所得税", "DeclareTaxType_2", "taxc-bdtaxr-common"), 3L),
    GRSDS("grsds", "004", new MultiLangEnumBridge("个人所得税", "DeclareTaxType_3", "taxc-bdtaxr-common"), 4L),
    ZYS("tcrt", "005", new MultiLangEnumBridge("资源税", "DeclareTaxType_4", "taxc-bdtaxr-common"), 5L),
    CSWHJSS("cswhjss", "006", new MultiLangEnumBridge("城市维护建设税", "DeclareTaxType_5", "taxc-bdtaxr-common"), 6L),
    FCS("fcs", "007", new MultiLangEnumBridge("房产税", "DeclareTaxType_6", "taxc-bdtaxr-common"), 7L),
    YHS("yhs", "008", new MultiLangEnumBridge("印花税", "DeclareTaxType_7", "taxc-bdtaxr-common"), 8L),
    CZTDSYS("cztdsys", "009", new MultiLangEnumBridge("城镇土地使用税", "DeclareTaxType_8", "taxc-bdtaxr-common"), 9L),
    TDZZS("tdzzs", "010", new MultiLangEnumBridge("土地增值税", "DeclareTaxType_9", "taxc-bdtaxr-common"), 10L),
    CCSYS("tcvvt", "011", new MultiLangEnumBridge("车船税", "DeclareTaxType_10", "taxc-bdtaxr-common"), 11L),
    CBDS("cbds", "012", new MultiLangEnumBridge("船舶吨税", "DeclareTaxType_11", "taxc-bdtaxr-common"), 12L),
    CLGZS("tvpt", "013", new MultiLangEnumBridge("车辆购置税", "DeclareTaxType_12", "taxc-bdtaxr-common"), 13L),
    GS("gs", "014", new MultiLangEnumBridge("关税", "DeclareTaxType_13", "taxc-bdtaxr-common"), 14L),
    GDZYS("gdzys", "015", new MultiLangEnumBridge("耕地占用税", "DeclareTaxType_14", "taxc-bdtaxr-common"), 15L),
    QS("qs", "016", new MultiLangEnumBridge("契税", "DeclareTaxType_15", "taxc-bdtaxr-common"), 16L),
    YYS("yys", "017", new MultiLangEnumBridge("烟叶税", "DeclareTaxType_16", "taxc-bdtaxr-common"), 17L),
    HBS("tcept", "018", new MultiLangEnumBridge("环境保护税", "DeclareTaxType_17", "taxc-bdtaxr-common"), 18L),
    JYFFJ("jyffj", "019", new MultiLangEnumBridge("教育费附加", "DeclareTaxType_18", "taxc-bdtaxr-common"), 19L),
    DFJYFFJ("dfjyffj","020",new MultiLangEnumBridge("地方教育费附加", "DeclareTaxType_19","taxc-bdtaxr-common"),20L),
    /**
     * Built with the three-argument constructor, so baseTaxId stays null and
     * nssbMatchBaseId("fjsf") returns null, the same as for an unknown code.
     */
    FJSF("fjsf", "021", new MultiLangEnumBridge("附加税费", "DeclareTaxType_20", "taxc-bdtaxr-common")),
    /**
     * tcwat水资源税FID为1307815368747699200
     * 本地没有的配置默认为9999
     */
    SZYS("tcwat","022",new MultiLangEnumBridge("水资源税","DeclareTaxType_21","taxc-bdtaxr-common"), 1307815368747699200L),
    SLJSJJ("sljsjj", "024", new MultiLangEnumBridge("水利建设基金", "DeclareTaxType_22", "taxc-bdtaxr-common"),1457213022396239872L),
    // 财产和行为税
    CCXWS("ccxws","9999",new MultiLangEnumBridge("财产行为税","DeclareTaxType_23","taxc-bdtaxr-common")),
    // 地方教育附加
    DFJYFJ("dfjyfj", "020", new MultiLangEnumBridge("地方教育附加", "DeclareTaxType_24", "taxc-bdtaxr-common"), 20L),
    WHSYJSF("whsyjsf", "026",new MultiLangEnumBridge("文化事业建设费", "DeclareTaxType_25","taxc-bdtaxr-common"),1457213499691257856L),
    GHJF("ghjf","9999",new MultiLangEnumBridge("工会经费","DeclareTaxType_26","taxc-bdtaxr-common"),1457212597437747200L),
    LJCLF("ljclf","9999",new MultiLangEnumBridge("垃圾处理费","DeclareTaxType_27","taxc-bdtaxr-common"),1457213271932163072L),
    GHCBJ("ghcbj","9999",new MultiLangEnumBridge("工会筹备金","DeclareTaxType_28","taxc-bdtaxr-common"),1549371200977776640L),
    QTSR("qtsf_qtsr", "028", new MultiLangEnumBridge("其他收入", "DeclareTaxType_29", "taxc-bdtaxr-common")),
    SLJSZXSR("qtsf_sljszxsr", "030", new MultiLangEnumBridge("水利建设专项收入", "DeclareTaxType_30", "taxc-bdtaxr-common")),
    JSXZSYXSFSR("qtsf_jsxzsyxsfsr", "031", new MultiLangEnumBridge("建设行政事业性收费收入", "DeclareTaxType_31", "taxc-bdtaxr-common")),
    DWFHF("dwfhf", "9999",new MultiLangEnumBridge("堤围防护费","DeclareTaxType_32","taxc-bdtaxr-common"),1494907685638999040L),
    DKDJ("dkdj", "9999",new MultiLangEnumBridge("代扣代缴","DeclareTaxType_33","taxc-bdtaxr-common")),
    KJQYSDS("kjqysds", "9999",new MultiLangEnumBridge("扣缴企业所得税","DeclareTaxType_34","taxc-bdtaxr-common")),
    CZLJCLF("czljclf", "9999",new MultiLangEnumBridge("城镇垃圾处理费","DeclareTaxType_35","taxc-bdtaxr-common"),1494908195674754048L),
    /**
     * Reuses SLJSJJ's key, so a reverse lookup of that key reaches SLJSJJ first in declaration
     * order and returns "sljsjj", never "dfsljsjj".
     */
    DFSLJSJJ("dfsljsjj", "9999",new MultiLangEnumBridge("地方水利建设基金","DeclareTaxType_36","taxc-bdtaxr-common"),1457213022396239872L),
    CJRJYBZJ("totf_cjrjybzj", "027",new MultiLangEnumBridge("残疾人就业保障金","DeclareTaxType_37","taxc-bdtaxr-common"),1494840676213682176L),
    STBCBCF("stbcbcf", "30716",new MultiLangEnumBridge("水土保持补偿费","DeclareTaxType_38","taxc-bdtaxr-common"),1995812124806711296L)


    ;

    /**
     * 申报中心的申报税种
     */
    private String nssbTaxCode;
    /**
     * 底座注册的税费种
     */
    private String baseTaxCode;
    /**
     * 税种中文名
     */
    private final MultiLangEnumBridge taxName;
    /**
     * 底座主键
     */
    private Long baseTaxId;
    /**
     * 父级税种收入项目
     */
    private DeclareTaxType parent;

    public String getNssbTaxCode() {
        return nssbTaxCode;
    }

    public void setNssbTaxCode(String nssbTaxCode) {
        this.nssbTaxCode = nssbTaxCode;
    }

    public String getBaseTaxCode() {
        return baseTaxCode;
    }

    public void setBaseTaxCode(String baseTaxCode) {
        this.baseTaxCode = baseTaxCode;
    }

    public Long getBaseTaxId() {
        return baseTaxId;
    }

    /**
     * Null only for a constant created without a name; otherwise it returns the description
     * supplied by the bridge.
     */
    public String getLocalTaxName() {
        return taxName == null ? null : taxName.getDescription();
    }

    /**
     * Leaves baseTaxId null, which every id-based lookup must tolerate.
     */
    DeclareTaxType(String nssbTaxCode, String baseTaxCode, MultiLangEnumBridge taxName) {
        this.nssbTaxCode = nssbTaxCode;
        this.baseTaxCode = baseTaxCode;
        this.taxName = taxName;
    }

    DeclareTaxType(String nssbTaxCode, String baseTaxCode, MultiLangEnumBridge taxName, Long baseTaxId) {
        this.nssbTaxCode = nssbTaxCode;
        this.baseTaxCode = baseTaxCode;
        this.taxName = taxName;
        this.baseTaxId = baseTaxId;
    }



    /**
     * 申报中心税种到底座标准化号的转换
     */
    public static String nssbMatchBase(String nssbTaxCode) {
        // 旧编码转换：ccs转为tcvvt，hjbhs转为tcept
        nssbTaxCode = ("ccs".equals(nssbTaxCode)) ? "tcvvt" : nssbTaxCode;
        // Remaps the legacy codes before the scan. For example, "ccs" becomes "tcvvt", which
        // matches CCSYS and returns "011", and "hjbhs" becomes "tcept", which returns "018". A
        // null argument matches nothing and returns null.
        nssbTaxCode = ("hjbhs".equals(nssbTaxCode)) ? "tcept" : nssbTaxCode;
        for (DeclareTaxType value : DeclareTaxType.values()) {
            if (value.nssbTaxCode.equals(nssbTaxCode)) {
                return value.baseTaxCode;
            }
        }
        // Null means no declaration code matched. It is not an empty base code.
        return null;
    }

    /**
     * 申报中心税种到底座标准化ID的转换
     */
    public static Long nssbMatchBaseId(String nssbTaxCode) {
        // 旧编码转换：ccs转为tcvvt，hjbhs转为tcept
        nssbTaxCode = ("ccs".equals(nssbTaxCode)) ? "tcvvt" : nssbTaxCode;
        nssbTaxCode = ("hjbhs".equals(nssbTaxCode)) ? "tcept" : nssbTaxCode;
        for (DeclareTaxType value : DeclareTaxType.values()) {
            if (value.nssbTaxCode.equals(nssbTaxCode)) {
                // Can return null even on a match, because seven constants carry no key.
                return value.baseTaxId;
            }
        }
        // A null result here cannot tell an unknown code apart from a known code that has no key.
        return null;
    }

    /*
    根据申报中心的税种找地方税种名称
     */
    public static MultiLangEnumBridge nssbMatchBaseName(String nssbTaxCode) {
        // 旧编码转换：ccs转为tcvvt，hjbhs转为tcept
        nssbTaxCode = ("ccs".equals(nssbTaxCode)) ? "tcvvt" : nssbTaxCode;
        nssbTaxCode = "hjbhs".equals(nssbTaxCode) ? "tcept" : nssbTaxCode;
        for (DeclareTaxType value : DeclareTaxType.values()) {
            if (value.nssbTaxCode.equals(nssbTaxCode)) {
                // Returns the bridge itself rather than a resolved string, so the caller chooses
                // when to get the localized description.
                return value.taxName;
            }
        }
        return null;
    }
    /**
     * 由底座标准化税种ID匹配申报中心税种
     */
    public static String nssbMatchCode(String nssbTaxBaseTaxId) {
        for (DeclareTaxType value : DeclareTaxType.values()) {
            // The argument is dereferenced here, so it must not be null. The check sits inside the
            // loop but does not depend on value, so "20" returns "dfjyfj" on the first iteration.
            // Without it, DFJYFFJ, which comes earlier with the same key 20, would win and give
            // "dfjyffj".
            if (nssbTaxBaseTaxId.equals("20"))return DFJYFJ.getNssbTaxCode();
            // Compares keys as decimal text, so the argument must carry no leading zeros or
            // spaces. For example, "1307815368747699200" equals
            // String.valueOf(1307815368747699200L) and returns "tcwat".
            if (String.valueOf( value.baseTaxId).equals(nssbTaxBaseTaxId)) {
                return value.nssbTaxCode;
            }
        }
        // No constant has the given key.
        return null;
    }

}
