/*
 * Holds the draft purpose codes and entity names, plus two static lookup tables filled once when
 * the class loads. The first table maps a draft template type to the prefix of its draft number.
 * The second maps a tax code to the draft types that belong to it. getDraftNumberPrefix does a
 * direct key lookup. getTaxByDraftType searches the second table in reverse, from a draft type
 * back to its tax code. Both return null when nothing matches.
 */
package kd.taxc.bdtaxr.common.taxdeclare.draft;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class DraftConstant {

    /**
     * 申报草稿作用
     */
    public static final String DRAFT_PURPOSE_SJJT = "sjjt"; //申报草稿作用:数据贯通
    public static final String DRAFT_PURPOSE_NSSB = "nssb"; //申报草稿作用:纳税申报

    /**
     * 申报草稿表
     */
    public static final String DRAFT_ENTITY = "tctb_draft_main";

    /**
     * 数据贯通申报表
     */
    public static final String DRAFT_SJJT_ENTITY = "tpo_declare_main_tsd";


    /**
     * 申报草模板类型与附表编码对应关系
     */
    private static final Map<String, String> TEMPLATETYPE_DRAFT_PREFIX_MAP = new LinkedHashMap<>();

    static {

        //查询附表传参对应借口编码
        TEMPLATETYPE_DRAFT_PREFIX_MAP.put("draft_zzsybnsr", "VAT-WP01");//增值税一般纳税人（增值税及附加税预缴申报(适用于增值税季（按月）申报纳税人)）
        // Each _sjjt template shares the prefix of its base template, so a draft is numbered the
        // same whatever its purpose, e.g. draft_zzsybnsr_sjjt gives VAT-WP01.
        TEMPLATETYPE_DRAFT_PREFIX_MAP.put("draft_zzsybnsr_sjjt", "VAT-WP01");//增值税一般纳税人（增值税及附加税预缴申报(适用于增值税季（按月）申报纳税人)）
        TEMPLATETYPE_DRAFT_PREFIX_MAP.put("draft_zzsxgmnsr", "VAT-WP02");//增值税小规模纳税人（增值税及附加税预缴申报(适用于增值税季（按月）申报纳税人)）
        TEMPLATETYPE_DRAFT_PREFIX_MAP.put("draft_zzsxgmnsr_sjjt", "VAT-WP02");//增值税小规模纳税人（增值税及附加税预缴申报(适用于增值税季（按月）申报纳税人)）
        TEMPLATETYPE_DRAFT_PREFIX_MAP.put("draft_zzsybnsr_ybhz", "VAT-WP03");//汇总纳税分支机构(分支机构增值税及附加税预缴配置表)
        TEMPLATETYPE_DRAFT_PREFIX_MAP.put("draft_zzsybnsr_ybhz_sjjt", "VAT-WP03");//汇总纳税分支机构(分支机构增值税及附加税预缴配置表)
        TEMPLATETYPE_DRAFT_PREFIX_MAP.put("draft_zzsybnsr_yz_zjg", "VAT-WP04");//增值税增值税优惠政策分摊明细与旅客运输服务差额扣除_适用于汇总纳税总机构
        TEMPLATETYPE_DRAFT_PREFIX_MAP.put("draft_zzsybnsr_yz_zjg_sjjt", "VAT-WP04");//增值税增值税优惠政策分摊明细与旅客运输服务差额扣除_适用于汇总纳税总机构
        TEMPLATETYPE_DRAFT_PREFIX_MAP.put("draft_zzsybnsr_yz_fzjg", "VAT-WP05");//增值税增值税优惠政策分摊明细与旅客运输服务差额扣除_适用于汇总纳税分支机构
        TEMPLATETYPE_DRAFT_PREFIX_MAP.put("draft_zzsybnsr_yz_fzjg_Sjjt", "VAT-WP05");//增值税增值税优惠政策分摊明细与旅客运输服务差额扣除_适用于汇总纳税分支机构
        TEMPLATETYPE_DRAFT_PREFIX_MAP.put("draft_zzsybnsr_hz_zjg", "VAT-WP06");//增值税增值税分摊比例情况表_汇总纳税总机构
        TEMPLATETYPE_DRAFT_PREFIX_MAP.put("draft_zzsybnsr_hz_zjg_sjjt", "VAT-WP06");//增值税增值税分摊比例情况表_汇总纳税总机构
        TEMPLATETYPE_DRAFT_PREFIX_MAP.put("draft_yhs", "SD-WP01");//印花税申报
        // Both consumption-tax templates share the prefix CCT-WP, which unlike the others has no
        // trailing number.
        TEMPLATETYPE_DRAFT_PREFIX_MAP.put("draft_xfs", "CCT-WP");//消费税申报
        TEMPLATETYPE_DRAFT_PREFIX_MAP.put("draft_xfsjypf", "CCT-WP");//消费税申报


    }

    /**
     * 申报草稿类型
     */
    private static final Map<String, String[]> TAX_DRAFT_TYPE_MAP = new LinkedHashMap<>();

    static {

        //申报编码对应草稿类型
        TAX_DRAFT_TYPE_MAP.put("zzs", new String[]{"zzs"});
        // One tax code can own several draft types: the quarterly and annual corporate income tax
        // drafts both resolve to qysds.
        TAX_DRAFT_TYPE_MAP.put("qysds", new String[]{"qysdsjb", "qysdsnb"});

    }

    // 增值税申报草稿编码前缀
    public static final String DRAFT_TYPE_ZZS = "zzs";
    // 企业所得税请表草稿编码前缀
    public static final String DRAFT_TYPE_QYSDSJB = "qysdsjb";
    // 企业所得税年报草稿编码前缀
    public static final String DRAFT_TYPE_QYSDSNB = "qysdsnb";


    /****-------------增值税申报单据编码套码规则开始------------------****/


    /**
     * 增值税申报草稿编码规则
     *
     * @param template 草稿模板类型
     * @return 草稿编码前缀
     */
    public static String getDraftNumberPrefix(String template) {

        // Exact, case-sensitive key match; any template not put in the static block, including
        // null, yields null.
        return TEMPLATETYPE_DRAFT_PREFIX_MAP.get(template);
    }


    /**
     * 规则：依据申报草稿类型找到对应策略类型（故而申报草稿类型要更详细）
     *
     * @param draftType 草稿类型
     * @return 对应税种，找不到时为null
     */
    public static String getTaxByDraftType(String draftType) {

        // 申报草稿类型
        for (Map.Entry<String, String[]> entry : TAX_DRAFT_TYPE_MAP.entrySet()) {

            // Scans the entries in insertion order and returns the first tax code whose array
            // contains the type, e.g. "qysdsnb" matches the second entry and returns "qysds". A
            // null or unknown type matches no array and falls through to null.
            if (Arrays.asList(entry.getValue()).contains(draftType)) {
                return entry.getKey();
            }

        }

        return null;
    }

    /****-------------增值税申报单据编码套码规则结束------------------****/


}
