/*
 * Maps each template type code to the report kind used for element refresh: declaration "1",
 * financial statement "2", working paper "3". getEnumByTemplateType looks up a code across the
 * three lists.
 */
package kd.taxc.bdtaxr.common.enums;

import java.util.Arrays;
import java.util.List;

/**
 * 模板类型与要素刷新的报表类型（1 申报表，2 财务报表，3 底稿）的映射
 */
public enum TableTypeMapTemplateTypeEnum {
    DECLARE("1", "zzsybnsr", "zzsybnsr_fzjg", "zzsybnsr_ybhz", "zzsybnsr_hz_zjg", "zzsybnsr_yz_zjg",
            "zzsybnsr_yz_fzjg", "zzsxgmnsr", "zzsyjskb", "fjsf", "qysdsjb", "qysds_hdzs_jb", "qysdsnb", "qysdsnb_fzjg",
            "qysds_hdzs_nb", "ccxws", "yhs", "fcscztdsys", "szys_a", "szys_b", "latqs", "latyj", "latwp", "tcept", "tcrt",
            "yys", "tcvvt", "tvpt", "xfs", "xfsjypf", "xfsjfj", "dkdj", "kjqysds", "qtsf_tysbb", "qtsf_fsstysbb",
            "whsyjsf", "totf_cjrjybzj", "Overseas_VAT", "Overseas_CIT", "USA_CIT"),
    FINANCE("2", "FR0001", "FR0002", "FR0003", "FR0004", "FR0005", "FR0011"),
    DRAFT("3", "draft_zzsybnsr", "draft_zzsybnsr_sjjt", "draft_zzsybnsr_ybhz", "draft_zzsybnsr_ybhz_sjjt",
            "draft_zzsybnsr_hz_zjg", "draft_zzsybnsr_hz_zjg_sjjt", "draft_zzsybnsr_yz_zjg", "draft_zzsybnsr_yz_zjg_sjjt",
            "draft_zzsybnsr_yz_fzjg", "draft_zzsxgmnsr", "draft_zzsxgmnsr_sjjt", "draft_qysdsjb", "draft_yhs",
            "draft_xfs", "draft_xfsjypf", "sdsjt_bd", "sdsjt_jt", "overseas_jt", "gtcp_jtysbbd");

    /**
     * Both fields are set once in the constructor; templateTypes is the fixed-size list view over
     * the constructor's varargs.
     */
    private String tableType;
    private List<String> templateTypes;

    TableTypeMapTemplateTypeEnum(String tableType, String... templateTypes) {
        this.tableType = tableType;
        this.templateTypes = Arrays.asList(templateTypes);
    }

    public String getTableType() {
        return tableType;
    }

    /**
     * Scans the constants in declaration order and returns the first whose list holds the code.
     * Matching is exact and case-sensitive, so "overseas_vat" finds nothing, and an unknown or
     * null code gives null.
     */
    public static TableTypeMapTemplateTypeEnum getEnumByTemplateType(String templateType) {
        for (TableTypeMapTemplateTypeEnum value : values()) {
            if (value.templateTypes.contains(templateType)) {
                return value;
            }
        }
        return null;
    }
}
