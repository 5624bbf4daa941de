/*
 * Maps each kind of tax form to the page identifiers the UI opens for it: a draft type with its
 * edit and query pages, a declaration type with its edit, show and query pages, an optional draft
 * purpose, and a model version. Each constant is built by one of three constructors, chosen by
 * argument count, and the fields a constructor does not take stay null rather than "". The static
 * lookups scan values() in declaration order and return the first match, falling back to DEFAULT
 * instead of null, so where two constants share a key the earlier one wins. getEditPage and
 * getListPage choose between the declaration pages and the draft pages through isDeclare, which
 * calls the one-argument declaration-type lookup. The two setters change the enum constant itself,
 * so every later caller sees the change.
 */
package kd.taxc.bdtaxr.common.enums;

import kd.taxc.bdtaxr.common.constant.DeclareConstant;

public enum TemplateEnum {
    /**
     * Eight arguments select the constructor that also sets draftQueryPage, so here draftType is
     * "draft_zzsybnsr", draftQueryPage is "tcvat_query_ybnsr" and declareType is "zzsybnsr".
     * draftPurpose stays null, and the two-argument getEnumByDeclareType treats that as non-sjjt.
     */
    ZZSYBNSR("draft_zzsybnsr", "tcvat_draft_page", "tcvat_query_ybnsr", "zzsybnsr", "tcvat_declare_home", "tcvat_declare_show", "tcvat_query_ybnsr", DeclareConstant.MODEL_VERSION_ONE),
    /**
     * Nine arguments add draftPurpose "sjjt" between the show page and the declaration query page.
     * This entry shares declareType "zzsybnsr" with ZZSYBNSR above, so
     * getEnumByDeclareType("zzsybnsr") returns ZZSYBNSR because it is declared first. Only the
     * two-argument lookup with "sjjt" reaches this constant, and the same holds for every _SJJT
     * pair below.
     */
    ZZSYBNSR_SJJT("draft_zzsybnsr_sjjt", "tcvat_draft_page_sjjt", "tcvat_sjjt_draft_query", "zzsybnsr", "tcvat_declare_home", "tcvat_declare_show","sjjt","tcvat_sjjt_draft_query", DeclareConstant.MODEL_VERSION_ONE),
    ZZSYJSKB("zzsyjskb", "tcvat_draft_page", "tcvat_query_ybnsr", "zzsyjskb", "tcvat_prepay_declare_home", "tcvat_prepay_declare_show", "tcvat_prepay_declare_bill", DeclareConstant.MODEL_VERSION_ONE),

    /**
     * An empty draftType and draftPage mean the entry has no draft pages. getEnumByDraftType("")
     * returns this constant, the first one whose draftType is "", not DEFAULT.
     */
    ZZSYBNSR_ZJG("", "", "tcvat_query_ybnsr", "zzsybnsr_zjg", "tcvat_declare_home", "tcvat_declare_show", "tcvat_zzs_declare_list", DeclareConstant.MODEL_VERSION_TWO),
    ZZSYBNSR_FZJG("", "", "tcvat_query_ybnsr", "zzsybnsr_fzjg", "tcvat_declare_home", "tcvat_declare_show", "tcvat_zzs_declare_list", DeclareConstant.MODEL_VERSION_TWO),

    ZZSYBNSR_YBHZ("draft_zzsybnsr_ybhz", "tcvat_draft_page", "tcvat_query_ybnsr", "zzsybnsr_ybhz", "tcvat_declare_home", "tcvat_declare_show", "tcvat_query_ybnsr", DeclareConstant.MODEL_VERSION_ONE),
    ZZSYBNSR_YBHZ_SJJT("draft_zzsybnsr_ybhz_sjjt", "tcvat_draft_page_sjjt", "tcvat_sjjt_draft_query", "zzsybnsr_ybhz", "tcvat_declare_home", "tcvat_declare_show","sjjt","tcvat_sjjt_draft_query", DeclareConstant.MODEL_VERSION_ONE),

    ZZSYBNSR_HZ_ZJG("draft_zzsybnsr_hz_zjg", "tcvat_draft_page", "tcvat_query_ybnsr", "zzsybnsr_hz_zjg", "tcvat_declare_home", "tcvat_declare_show", "tcvat_query_ybnsr", DeclareConstant.MODEL_VERSION_ONE),
    ZZSYBNSR_HZ_ZJG_SJJT("draft_zzsybnsr_hz_zjg_sjjt", "tcvat_draft_page_sjjt", "tcvat_sjjt_draft_query", "zzsybnsr_hz_zjg", "tcvat_declare_home", "tcvat_declare_show","sjjt","tcvat_sjjt_draft_query", DeclareConstant.MODEL_VERSION_ONE),

    ZZSYBNSR_YZ_ZJG("draft_zzsybnsr_yz_zjg", "tcvat_draft_page", "tcvat_query_ybnsr", "zzsybnsr_yz_zjg", "tcvat_declare_home", "tcvat_declare_show", "tcvat_query_ybnsr", DeclareConstant.MODEL_VERSION_ONE),
    ZZSYBNSR_YZ_ZJG_SJJT("draft_zzsybnsr_yz_zjg_sjjt", "tcvat_draft_page_sjjt", "tcvat_sjjt_draft_query", "zzsybnsr_yz_zjg", "tcvat_declare_home", "tcvat_declare_show","sjjt","tcvat_sjjt_draft_query", DeclareConstant.MODEL_VERSION_ONE),

    ZZSYBNSR_YZ_FZJG("draft_zzsybnsr_yz_fzjg", "tcvat_draft_page", "tcvat_query_ybnsr", "zzsybnsr_yz_fzjg", "tcvat_declare_home", "tcvat_declare_show", "tcvat_query_ybnsr", DeclareConstant.MODEL_VERSION_ONE),

    ZZSXGMNSR("draft_zzsxgmnsr", "tcvat_draft_page", "tcvat_query_ybnsr", "zzsxgmnsr", "tcvat_declare_home", "tcvat_declare_show", "tcvat_query_ybnsr", DeclareConstant.MODEL_VERSION_ONE),
    ZZSXGMNSR_SJJT("draft_zzsxgmnsr_sjjt", "tcvat_draft_page_sjjt", "tcvat_sjjt_draft_query", "zzsxgmnsr", "tcvat_declare_home", "tcvat_declare_show","sjjt","tcvat_sjjt_draft_query", DeclareConstant.MODEL_VERSION_ONE),

    VAT_RTA("VAT_RTA", "tcvat_rta_edit", "tcvat_rta_query", "VAT_RTA", "tcvat_rta_edit",  "tcvat_rta_edit", "tcvat_rta_query", DeclareConstant.MODEL_VERSION_THREE),
    QYSDSJB("draft_qysdsjb", "tccit_seasonal_declare", "tccit_seasonal_dg_bill", "qysdsjb", "tccit_seasonal_declare2", "tccit_declare_show", "tccit_query_report", DeclareConstant.MODEL_VERSION_TWO),
    /**
     * This entry shares draftType "draft_qysdsjb" with QYSDSJB, so getEnumByDraftType returns
     * QYSDSJB for that string. This constant is found only through its own declareType
     * "qysds_hdzs_jb"; QYSDSNB_FZJG relates to QYSDSNB in the same way.
     */
    QYSDS_HDZS_JB("draft_qysdsjb", "tccit_seasonal_declare", "tccit_seasonal_dg_bill", "qysds_hdzs_jb", "tccit_seasonal_declare2", "tccit_declare_show", "tccit_query_report", DeclareConstant.MODEL_VERSION_TWO),
    QYSDSNB("draft_qysdsnb", "tccit_mainpage", "tccit_year_dg_bill", "qysdsnb", "tccit_newmainpage", "bdtaxr_declare_show", "tccit_quarterly_report", DeclareConstant.MODEL_VERSION_TWO),
    QYSDSNB_FZJG("draft_qysdsnb", "tccit_mainpage", "tccit_year_dg_bill", "qysdsnb_fzjg", "tccit_newmainpage", "bdtaxr_declare_show", "tccit_quarterly_report", DeclareConstant.MODEL_VERSION_TWO),
    CITRTA("CITRTA", "tccit_citrta_edit", "tccit_citrta_query", "CITRTA", "tccit_citrta_edit",  "tccit_citrta_edit", "tccit_citrta_query", DeclareConstant.MODEL_VERSION_THREE),

    YHS("draft_yhs", "tcsd_draft_page", "tcsd_declare_draft", "yhs", "tcsd_declare_sbbbz", "tcsd_declare_show", "", DeclareConstant.MODEL_VERSION_ONE),

    XFS("draft_xfs", "tcct_draft_edit", "tcct_draft_query", "xfs", "tcct_declare_new", "tcct_declare_show","", DeclareConstant.MODEL_VERSION_ONE),
    XFSJYPF("draft_xfsjypf", "tcct_draft_edit", "tcct_draft_query", "xfsjypf", "tcct_declare_new", "tcct_declare_show","", DeclareConstant.MODEL_VERSION_ONE),

    /**
     * Seven arguments select the constructor without draftQueryPage, so the third value "fjsf" is
     * the declareType. Both draftQueryPage and draftPurpose remain null here, so getDraftQueryPage
     * returns null, not "".
     */
    FJSF("", "","fjsf", "tcvat_declare_edit", "bdtaxr_declare_show","", DeclareConstant.MODEL_VERSION_ONE),
    TCEPT("", "","tcept", "totf_tcret_delare_home", "bdtaxr_declare_show","", DeclareConstant.MODEL_VERSION_ONE),
    TCRT("", "","tcrt", "totf_tcrt_declare_home", "bdtaxr_declare_show","", DeclareConstant.MODEL_VERSION_ONE),
    TCVVT("", "","tcvvt", "totf_tcvvt_declare_home", "bdtaxr_declare_show","", DeclareConstant.MODEL_VERSION_ONE),

    YYS("", "","yys", "totf_yys_declare_home", "bdtaxr_declare_show","", DeclareConstant.MODEL_VERSION_ONE),
    CCXWS("", "","ccxws", "tcret_pbt_declare_home", "tcret_declare_show","tcret_query_report", DeclareConstant.MODEL_VERSION_TWO),
    LAT_YJ("", "","latyj", "tcret_yj_declare", "tcret_yj_declare", "tcret_tdzzssy_list", DeclareConstant.MODEL_VERSION_ONE),
    LAT_QS("", "","latqs", "tcret_qs_declare", "tcret_qs_declare", "tcret_tdzzssy_list", DeclareConstant.MODEL_VERSION_ONE),
    LAT_YWP("", "","latwp", "tcret_wp_declare", "tcret_wp_declare", "tcret_tdzzssy_list", DeclareConstant.MODEL_VERSION_ONE),

    TCWAT_DECLARE_A("", "","szys_a", "tcwat_declare_home", "tcwat_declare_show","tcwat_declare_query", DeclareConstant.MODEL_VERSION_ONE),
    TCWAT_DECLARE_B("", "","szys_b", "tcwat_declare_home", "tcwat_declare_show", "tcwat_declare_query", DeclareConstant.MODEL_VERSION_ONE),

    DRAWBACK("", "tcetr_ckts_dgdj","drawback", "tcetr_declare_edit", "tcetr_declare_show","", DeclareConstant.MODEL_VERSION_ONE),
    ETRSC("", "tcetr_manufacturer_draft","etrsc", "tcetr_declare_edit", "tcetr_declare_show","tcetr_wmqy_declare_query", DeclareConstant.MODEL_VERSION_TWO),
    ETRSCSUM("", "tcetr_manufacturer_draft","etrscsum", "tcetr_declare_edit", "tcetr_declare_show","tcetr_declare_main", DeclareConstant.MODEL_VERSION_TWO),

    DKDJ("", "tcnfep_withhold_remit","dkdj", "tcnfep_dkdj_declare", "bdtaxr_declare_show","tcnfep_dkdj_decl_main_new", DeclareConstant.MODEL_VERSION_ONE),
    KJQYSDS("", "","kjqysds", "tcnfep_kjqysds_declare", "bdtaxr_declare_show","tcnfep_kj_decl_main_new", DeclareConstant.MODEL_VERSION_ONE),
    QTSF_TYSBB("", "","qtsf_tysbb", "totf_ghjfsljs_declare", "bdtaxr_declare_show","totf_tysb_declare_main", DeclareConstant.MODEL_VERSION_ONE),
    QTSF_FSSTYSBB("", "", "qtsf_fsstysbb", "totf_tyfsssr_declare", "bdtaxr_declare_show", "totf_tysb_declare_main", DeclareConstant.MODEL_VERSION_ONE),
    WHSYJSF("", "","whsyjsf", "totf_whsyjsf_declare", "bdtaxr_declare_show","totf_whsyjsf_declare", DeclareConstant.MODEL_VERSION_ONE),
    QHJTYDBS("", "","qhjtydbs", "tcvvt_qhmonthly", "bdtaxr_declare_show","tcvvt_month_declare_list", DeclareConstant.MODEL_VERSION_TWO),
    ZDSYBS_YD("", "","zdsybs_yd", "tcvvt_tras_staff", "bdtaxr_declare_show","tcvvt_tras_declare_list", DeclareConstant.MODEL_VERSION_TWO),
    ZDSYBS_JD("", "","zdsybs_jd", "tcvvt_tras_staff", "bdtaxr_declare_show","tcvvt_tras_declare_list", DeclareConstant.MODEL_VERSION_TWO),
    /**
     * These five entries differ only in declareType, so each is found by its own code but opens
     * the same edit, show and list pages.
     */
    FR0001("", "","FR0001", "tcvvt_mainpage", "tcvvt_mainpage","tcvvt_main_declare_list", DeclareConstant.MODEL_VERSION_TWO),
    FR0002("", "","FR0002", "tcvvt_mainpage", "tcvvt_mainpage","tcvvt_main_declare_list", DeclareConstant.MODEL_VERSION_TWO),
    FR0003("", "","FR0003", "tcvvt_mainpage", "tcvvt_mainpage","tcvvt_main_declare_list", DeclareConstant.MODEL_VERSION_TWO),
    FR0004("", "","FR0004", "tcvvt_mainpage", "tcvvt_mainpage","tcvvt_main_declare_list", DeclareConstant.MODEL_VERSION_TWO),
    FR0011("", "","FR0011", "tcvvt_mainpage", "tcvvt_mainpage","tcvvt_main_declare_list", DeclareConstant.MODEL_VERSION_TWO),


    SDSJT_BD("sdsjt_bd", "itp_papers_edit","sdsjt_bd", "itp_papers_edit", "itp_papers_edit","itp_draft_query_list", DeclareConstant.MODEL_VERSION_THREE),
    SDSJT_JT("sdsjt_jt", "itp_papers_edit","sdsjt_jt", "itp_papers_edit", "itp_papers_edit","itp_draft_query_list", DeclareConstant.MODEL_VERSION_THREE),
    SDSJT("", "","sdsjt", "itp_papers_edit", "itp_papers_edit","itp_draft_query_list", DeclareConstant.MODEL_VERSION_THREE),

    Overseas_CIT("Overseas_CIT", "gtcp_accrual_declare_than","Overseas_CIT", "gtcp_normal_declare", "gtcp_normal_declare","gtcp_normal_draft_list", DeclareConstant.MODEL_VERSION_THREE),
    Overseas_VAT("Overseas_VAT", "gtcp_accrual_declare_than","Overseas_VAT", "gtcp_normal_declare", "gtcp_normal_declare","gtcp_normal_draft_list", DeclareConstant.MODEL_VERSION_THREE),
    /**
     * The constant name and the type strings differ: the lookups match "USA_CIT", while valueOf
     * would need "Overseas_USA_CIT".
     */
    Overseas_USA_CIT("USA_CIT", "gtcp_accrual_declare_than","USA_CIT", "gtcp_normal_declare", "gtcp_normal_declare","gtcp_normal_draft_list", DeclareConstant.MODEL_VERSION_THREE),
    OVERSEAS("", "","overseas", "gtcp_normal_declare", "gtcp_normal_declare","gtcp_normal_draft_list", DeclareConstant.MODEL_VERSION_THREE),
    Overseas_VAT_RTA("Overseas_VAT_RTA", "gtcp_jt_declare_than","Overseas_VAT_RTA", "gtcp_jt_declare_than", "gtcp_jt_declare_than","gtcp_jt_declare_than_list", DeclareConstant.MODEL_VERSION_THREE),
    Overseas_CIT_RTA("Overseas_CIT_RTA", "gtcp_jt_declare_than","Overseas_CIT_RTA", "gtcp_jt_declare_than", "gtcp_jt_declare_than","gtcp_jt_declare_than_list", DeclareConstant.MODEL_VERSION_THREE),
    Overseas_USA_CIT_RTA("USA_CIT_RTA", "gtcp_jt_declare_than","USA_CIT_RTA", "gtcp_jt_declare_than", "gtcp_jt_declare_than","gtcp_jt_declare_than_list", DeclareConstant.MODEL_VERSION_THREE),
    OVERSEAS_JT("overseas_jt", "gtcp_accrual_declare_than","overseas_jt", "gtcp_accrual_declare_than", "gtcp_accrual_declare_than","", DeclareConstant.MODEL_VERSION_THREE),
    GTCP_JTYSBBD("gtcp_jtysbbd", "gtcp_jt_declare_than","gtcp_jtysbbd", "gtcp_jt_declare_than", "gtcp_jt_declare_than","", DeclareConstant.MODEL_VERSION_THREE),
    HNTE_FZZHZ("hnte_fzzhz","rdesd_fzz_create_gx", "hnte_fzzhz", "rdesd_fzz_create_gx","rdesd_fzz_create_gx","tcct_draft_query", DeclareConstant.MODEL_VERSION_ONE),
    RDESD_GXQYYHMX("rdesd_gxqyyhmx","rdesd_gxqyyhmxb_edit","rdesd_gxqyyhmx","rdesd_gxqyyhmxb_edit","rdesd_gxqyyhmxb_edit","rdesd_gxqyyhmxb_list", DeclareConstant.MODEL_VERSION_THREE),
    JTYSBBD_BD("", "","jtysbbd_bd", "itp_accrual_declare_than", "itp_papers_edit","itp_accrualdec_than_list", DeclareConstant.MODEL_VERSION_THREE),
    JTYSBBD_JT("", "","jtysbbd_jt", "itp_accrual_declare_than", "itp_accrual_declare_than","itp_accrualdec_than_list", DeclareConstant.MODEL_VERSION_THREE),
    JTYSBBD("", "","jtysbbd", "itp_accrual_declare_than", "itp_accrual_declare_than","itp_accrualdec_than_list", DeclareConstant.MODEL_VERSION_THREE),

    RDESD_YHMX("", "","rdesd_yhmx", "rdesd_yhmxb_edit", "rdesd_yhmxb_edit", "rdesd_yhmxb_query_list", DeclareConstant.MODEL_VERSION_THREE),
    /**
     * Every lookup returns this constant when nothing matches. Its declareType "" belongs to no
     * other constant, so getEnumByDeclareType("") also lands here, by a real match.
     */
    DEFAULT("", "", "", "bdtaxr_declare_edit", "bdtaxr_declare_show","", DeclareConstant.MODEL_VERSION_TWO),
    TCVAT_TAXREFUND("", "tcvat_tax_refund_manage_a","tcvat_taxrefund", "tcvat_taxrefund_edit", "tcvat_taxrefund_edit","", DeclareConstant.MODEL_VERSION_ONE),
    /**
     * Eight arguments, so the third "" is draftQueryPage and declareType is "ncpdg". In
     * seven-argument entries such as FJSF, the third value is already the declaration type; count
     * arguments before reading a row.
     */
    ZZSNCPHDKCJSDG("", "","", "ncpdg", "tcvat_ncp_deduction_edit","tcvat_ncp_deduction_edit", "tcvat_ncp_draft_main", DeclareConstant.MODEL_VERSION_ONE),
    ZZSNCPHDKCJSDG_IMPORT("", "","", "ncpdg_import", "tcvat_ncp_deduction_edit","tcvat_ncp_deduction_edit", "tcvat_ncp_draft_main", DeclareConstant.MODEL_VERSION_ONE),

    JZJT_TSJSDG("", "","", "jzjt_tsjsdg", "tcvat_jzjt_draft_edit","tcvat_jzjt_draft_edit", "tcvat_tsjs_draft_query", DeclareConstant.MODEL_VERSION_ONE),
    JZJT_TSSQB("", "","", "jzjt_tssqb", "tcvat_jzjt_tssqb_edit","tcvat_jzjt_tssqb_edit", "tcvat_tax_refund_apply", DeclareConstant.MODEL_VERSION_ONE),
    TOTF_CJRJYBZJ("", "","", "totf_cjrjybzj", "totf_cjrjybzj_declare", "multi_declare_show", "totf_jybz_declare_query", DeclareConstant.MODEL_VERSION_THREE),
    GLJYDG("", "","gljydg", "ictm_draft_edit", "ictm_draft_edit", "ictm_draft_list",DeclareConstant.MODEL_VERSION_THREE),
    /**
     * draftType here is "gljydg", which is GLJYDG's declareType. So getEnumByDraftType("gljydg")
     * returns this constant, while getEnumByDeclareType("gljydg") returns GLJYDG.
     */
    GLJYSB("gljydg", "ictm_draft_edit","gljysb", "ictm_declartion_edit", "ictm_declartion_edit","ictm_declare_query_list",DeclareConstant.MODEL_VERSION_THREE),
    XFSJFJ("", "", "xfsjfj", "tcct_xfsjfj_declare", "bdtaxr_declare_show", "", DeclareConstant.MODEL_VERSION_THREE);


    /**
     * 缺省主题的草稿类型
     */
    private String draftType;
    /**
     * 缺省主题的草稿编辑页面
     */
    private String draftPage;


    /**
     * 草稿查询页面标识
     */
    private String draftQueryPage;

    /**
     * 申报类型
     */
    private String declareType;
    /**
     * 申报编辑页
     */
    private String declarePage;
    /**
     * 申报详情页
     */
    private String declareShowPage;

    /**
     * 草稿主题标识
     */
    private String draftPurpose;

    /**
     * 申报单查询页面标识
     */
    private String declareQueryPage;

    /**
     * Used by every seven-argument constant. draftQueryPage and draftPurpose are not assigned and
     * keep their default null.
     */
    TemplateEnum(String draftType, String draftPage, String declareType, String declarePage, String declareShowPage, String declareQueryPage, String version) {
        this.draftType = draftType;
        this.draftPage = draftPage;
        this.declareType = declareType;
        this.declarePage = declarePage;
        this.declareShowPage = declareShowPage;
        this.declareQueryPage = declareQueryPage;
        this.version = version;
    }
    /**
     * Eight-argument form: adds draftQueryPage, which leaves only draftPurpose null.
     */
    TemplateEnum(String draftType, String draftPage, String draftQueryPage, String declareType, String declarePage, String declareShowPage, String declareQueryPage, String version) {
        this.draftType = draftType;
        this.draftPage = draftPage;
        this.draftQueryPage = draftQueryPage;
        this.declareType = declareType;
        this.declarePage = declarePage;
        this.declareShowPage = declareShowPage;
        this.declareQueryPage = declareQueryPage;
        this.version = version;
    }
    /**
     * Nine-argument form, used by the sjjt entries. The seventh argument is draftPurpose, which
     * the two-argument getEnumByDeclareType compares with "sjjt".
     */
    TemplateEnum(String draftType, String draftPage, String draftQueryPage, String declareType, String declarePage, String declareShowPage, String draftPurpose, String declareQueryPage, String version) {
        this.draftType = draftType;
        this.draftPage = draftPage;
        this.draftQueryPage = draftQueryPage;
        this.declareType = declareType;
        this.declarePage = declarePage;
        this.declareShowPage = declareShowPage;
        this.draftPurpose = draftPurpose;
        this.declareQueryPage = declareQueryPage;
        this.version = version;
    }

    private String version = DeclareConstant.MODEL_VERSION_TWO;

    /************************************************************************
     *                               业务方法
     ***********************************************************************/

    /**
     * 按申报类型查找模板；查不到时返回 DEFAULT，而非 null
     */
    public boolean isDeclare() {
        // Passes this constant's own declareType to the one-argument static lookup, which scans
        // every constant, and tests that result for null.
        return getEnumByDeclareType(declareType) != null;
    }

    /**
     * 获取编辑页面标识
     */
    public String getEditPage() {
        // Returns the declaration edit page when isDeclare holds and the draft edit page
        // otherwise. For ZZSYBNSR these are "tcvat_declare_home" and "tcvat_draft_page".
        if (isDeclare()) {
            return declarePage;
        }
        return draftPage;
    }

    /**
     * 获取列表页面标识
     */
    public String getListPage() {
        // Makes the same choice as getEditPage, but for list pages. On the draft side, a
        // seven-argument constant would give null, because its draftQueryPage is never set.
        if (isDeclare()) {
            return declareQueryPage;
        }
        return draftQueryPage;
    }
    /************************************************************************
     *                               基础方法
     ***********************************************************************/
    public String getDraftPurpose() {
        // Null for every constant built with seven or eight arguments, and "sjjt" for the
        // nine-argument ones.
        return draftPurpose;
    }

    public String getDraftType() {
        return draftType;
    }

    public String getDraftPage() {
        return draftPage;
    }

    public String getDraftQueryPage() {
        return draftQueryPage;
    }

    public String getDeclareType() {
        return declareType;
    }

    public String getDeclarePage() {
        return declarePage;
    }

    public String getDeclareShowPage() {
        return declareShowPage;
    }

    public String getDeclareQueryPage() {
        return declareQueryPage;
    }

    public void setDeclareQueryPage(String declareQueryPage) {
        // Writes into the enum constant, which is a single shared instance. The new page is
        // returned to every later caller of getDeclareQueryPage and getListPage for this constant.
        this.declareQueryPage = declareQueryPage;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        // Like setDeclareQueryPage, this changes the version seen by every holder of this constant
        // from then on.
        this.version = version;
    }
    /************************************************************************
    *                              其他方法
    ***********************************************************************/


    /**
     * 根据类型获取单据模板
     */
    public static TemplateEnum getEnumByDraftType(String draftType) {
        // Scans values() in declaration order and stops at the first equal draftType. draftType
        // must not be null, because equals is called on it.
        for (TemplateEnum value : values()) {
            if (draftType.equals(value.getDraftType())) {
                // For duplicated keys this decides the winner: "draft_qysdsnb" yields QYSDSNB,
                // never QYSDSNB_FZJG, and "" yields ZZSYBNSR_ZJG.
                return value;
            }
        }
        // A miss yields DEFAULT, never null. A caller that needs to detect a miss must compare the
        // result with DEFAULT.
        return DEFAULT;
    }

    /**
     * 根据类型获取单据模板
     */
    public static TemplateEnum getEnumByDeclareType(String declareType) {
        // Same scan keyed on declareType, which must also be non-null. For "zzsybnsr" the first
        // equal entry is ZZSYBNSR, ahead of ZZSYBNSR_SJJT.
        for (TemplateEnum value : values()) {
            if (declareType.equals(value.getDeclareType())) {
                return value;
            }
        }
        // A miss returns DEFAULT. isDeclare, getEditPage and getListPage all depend on this call.
        return DEFAULT;
    }

    /**
     * 根据类型获取单据模板，按草稿主题区分 sjjt 与非 sjjt 模板
     */
    public static TemplateEnum getEnumByDeclareType(String declareType, String draftPurpose) {
        // draftPurpose must be non-null, because equals is called on it. With "sjjt" only the
        // nine-argument constants can match: ("zzsybnsr", "sjjt") gives ZZSYBNSR_SJJT, and
        // ("fjsf", "sjjt") falls through to DEFAULT because FJSF's draftPurpose is null.
        if (draftPurpose.equals("sjjt")) {
            for (TemplateEnum value : values()) {
                if (declareType.equals(value.getDeclareType()) && "sjjt".equals(value.getDraftPurpose())){
                    return value;
                }
            }
        } else {
            // Any other purpose skips the sjjt constants. A null draftPurpose counts as non-sjjt
            // because "sjjt".equals(null) is false, so ("zzsybnsr", "") gives ZZSYBNSR.
            for (TemplateEnum value : values()) {
                if (declareType.equals(value.getDeclareType()) && !"sjjt".equals(value.getDraftPurpose())){
                    return value;
                }
            }
        }
        // Reached only when the chosen branch finds no constant with a matching type and purpose.
        return DEFAULT;
    }

}
