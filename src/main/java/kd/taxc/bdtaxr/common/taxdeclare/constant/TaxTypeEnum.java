/*
 * Links each tax application id to its declare template types: valueOfAppId finds a constant by id
 * and getTemplates returns its types. TAM is declared with no types and instead gathers those of
 * every other constant on each call. Lists can overlap; TCCIT_YJ and TCCIT_HJ are both subsets of
 * TCCIT.
 */
package kd.taxc.bdtaxr.common.taxdeclare.constant;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.taxc.bdtaxr.common.constant.TemplateTypeConstant;

/**
 * 税种应用与其申报表模板类型（申报列表按应用查询的申报表类型）
 */
public enum TaxTypeEnum {

    TCVAT("tcvat", TemplateTypeConstant.ZZSYBNSR, TemplateTypeConstant.ZZSXGMNSR, TemplateTypeConstant.ZZSYBNSR_YBHZ,
            TemplateTypeConstant.ZZSYBNSR_HZ_ZJG, TemplateTypeConstant.ZZSYBNSR_ZJG, TemplateTypeConstant.ZZSYBNSR_FZJG,
            TemplateTypeConstant.ZZSYBNSR_YZ_ZJG, TemplateTypeConstant.ZZSYBNSR_YZ_FZJG, TemplateTypeConstant.ZZSYJSKB,
            TemplateTypeConstant.FJSF),
    TCCIT("tccit", TemplateTypeConstant.QYSDSJB, TemplateTypeConstant.QYSDSNB, TemplateTypeConstant.QYSDSNB_FZJG,
            TemplateTypeConstant.QYSDS_HDZS_JB, TemplateTypeConstant.QYSDS_HDZS_NB),
    TCCIT_YJ("tccit_yj", TemplateTypeConstant.QYSDSJB, TemplateTypeConstant.QYSDS_HDZS_JB),
    TCCIT_HJ("tccit_hj", TemplateTypeConstant.QYSDSNB, TemplateTypeConstant.QYSDSNB_FZJG, TemplateTypeConstant.QYSDS_HDZS_NB),
    TCSD("tcsd", TemplateTypeConstant.YHS),
    TCRET("tcret", TemplateTypeConstant.FCS, TemplateTypeConstant.CZTDSYS, TemplateTypeConstant.FCSCZTDSYS,
            TemplateTypeConstant.CCXWS),
    TCRET_LAT("tcret_lat", TemplateTypeConstant.LATYJ, TemplateTypeConstant.LATQS, TemplateTypeConstant.LATWP),
    TCCT("tcct", TemplateTypeConstant.XFS, TemplateTypeConstant.XFSJYPF, TemplateTypeConstant.XFSJFJ),
    TCEPT("tcept", TemplateTypeConstant.TCEPT),
    TCRT("tcrt", TemplateTypeConstant.TCRT),
    TCVVT("tcvvt", TemplateTypeConstant.TCVVT),
    TVPT("tvpt", TemplateTypeConstant.TVPT),
    TCWAT("tcwat", TemplateTypeConstant.TCWAT_DECLARE_A, TemplateTypeConstant.TCWAT_DECLARE_B),
    TCNFEP("tcnfep", TemplateTypeConstant.DKDJ, TemplateTypeConstant.KJQYSDS),
    TOTF("totf", TemplateTypeConstant.TOTF_WHSYJSF, TemplateTypeConstant.TOTF_GHJF, TemplateTypeConstant.TOTF_SLJSJJ,
            TemplateTypeConstant.TOTF_LJCLF, TemplateTypeConstant.TOTF_CZLJCLF, TemplateTypeConstant.TOTF_DFSLJSJJ,
            TemplateTypeConstant.TOTF_GHCBJ, TemplateTypeConstant.TOTF_DWFHF, TemplateTypeConstant.TOTF_CJRJYBZJ,
            TemplateTypeConstant.QTSF_TYSBB, TemplateTypeConstant.QTSF_FSSTYSBB),
    /**
     * 税务管理：各税种应用的申报表
     */
    TAM("tam");

    private final String appId;

    /**
     * Varargs array, empty for TAM; for other constants getTemplates returns this array itself.
     */
    private final String[] templates;

    TaxTypeEnum(String appId, String... templates) {
        this.appId = appId;
        this.templates = templates;
    }

    public String getAppId() {
        return appId;
    }

    public String[] getTemplates() {
        if (this != TAM) {
            return templates;
        }
        // A LinkedHashSet keeps declaration order and drops repeats, so the TCCIT_YJ and TCCIT_HJ
        // types appear once, at TCCIT's positions.
        Set<String> all = new LinkedHashSet<>();
        for (TaxTypeEnum value : values()) {
            if (value != TAM) {
                all.addAll(Arrays.asList(value.templates));
            }
        }
        // A new array is built on each call, so changing it does not affect the enum.
        return all.toArray(new String[0]);
    }

    /**
     * Scans in declaration order and returns the first id match; an unknown or null appId returns
     * null, because every appId field is a non-null literal.
     */
    public static TaxTypeEnum valueOfAppId(String appId) {
        for (TaxTypeEnum value : values()) {
            if (value.appId.equals(appId)) {
                return value;
            }
        }
        return null;
    }
}
