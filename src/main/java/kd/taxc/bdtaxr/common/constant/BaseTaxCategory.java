/*
 * Holds fixed primary keys of tax category base data as boxed Long constants, with no methods.
 * Small keys sit beside large ones, so compare them with equals, not ==. Autoboxed Long identity
 * is only guaranteed within -128 to 127, which covers the keys up to 21 but not the large ones.
 * The small keys skip 4, 12 and 14, so they cannot be produced by counting. TaxDeductionConstant
 * maps declaration and tax type codes onto several of these keys.
 */
package kd.taxc.bdtaxr.common.constant;

/**
 * 基础资料税种（bd_taxcategory）的主键
 */
public class BaseTaxCategory {

    /** 增值税 */
    public static final Long ZZS = 1L;
    /** 消费税 */
    public static final Long XFS = 2L;
    /** 企业所得税 */
    public static final Long QYSDS = 3L;
    /** 资源税 */
    public static final Long ZYS = 5L;
    /** 城市维护建设税 */
    public static final Long CSWHJSS = 6L;
    /** 房产税 */
    public static final Long FCS = 7L;
    /** 印花税 */
    public static final Long YHS = 8L;
    /** 城镇土地使用税 */
    public static final Long CZTDSYS = 9L;
    /** 土地增值税 */
    public static final Long TDZZS = 10L;
    /** 车船税 */
    public static final Long CCS = 11L;
    /** 车辆购置税 */
    public static final Long TVPT = 13L;
    /** 耕地占用税 */
    public static final Long GDZYS = 15L;
    /** 契税 */
    public static final Long QS = 16L;
    /** 烟叶税 */
    public static final Long YYS = 17L;
    /** 环境保护税 */
    public static final Long HBS = 18L;
    /** 教育费附加 */
    public static final Long JYFFJ = 19L;
    /** 地方教育附加 */
    public static final Long DFJYFFJ = 20L;
    /** 附加税费 */
    public static final Long FJSF = 21L;
    /** 水资源税 */
    public static final Long SZYS = 1307815368747699200L;
    /** 水利建设基金 */
    public static final Long SLJSJJ = 1457213022396239872L;
    /** 文化事业建设费 */
    public static final Long WHSYJSF = 1457213499691257856L;
    /** 工会经费 */
    public static final Long GHJF = 1457212597437747200L;
    /** 垃圾处理费 */
    public static final Long LJCLF = 1457213271932163072L;
    /** 工会筹备金 */
    public static final Long GHCBJ = 1549371200977776640L;
    /** 堤围防护费 */
    public static final Long DWFHF = 1494907685638999040L;
    /** 残疾人就业保障金 */
    public static final Long CJRJYBZJ = 1494840676213682176L;
    /** 水土保持补偿费 */
    public static final Long STBCBCF = 1995812124806711296L;
    /** 其他收入 */
    public static final Long QTSR = 1457212597437747201L;
    /** 水利建设专项收入 */
    public static final Long SLHSZXSR = 1457213022396239873L;
    /** 建设行政事业性收费收入 */
    public static final Long JSXZSYXSFSR = 1494908195674754049L;

    /**
     * Private, so the class only serves its constants.
     */
    private BaseTaxCategory() {
    }
}
