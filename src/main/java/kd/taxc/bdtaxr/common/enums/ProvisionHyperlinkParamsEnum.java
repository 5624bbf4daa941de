/*
 * Maps each provision template type code to the page that opens its draft and the parameters
 * passed to that page. Each constant holds a code and a localized caption, and overrides
 * createFormShowParameter to choose one of the shared builders; most also override getDraftNumber
 * to name a page. Callers resolve a constant with getEnumByTemplateType, which falls back to
 * DEFAULT, and then hand the selected record to createFormShowParameter. The form-style builders
 * start from createDefaultFormShowParameter, add more fields and set a form id. The Tcret and Totf
 * builders instead return a BillShowParameter that opens the record by primary key in a new main
 * tab.
 */
package kd.taxc.bdtaxr.common.enums;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 类型和底稿页面参数映射关系
 */
public enum ProvisionHyperlinkParamsEnum {
    /**
     * Goes through createQysdsFormShowParameter, so the page it opens comes from
     * TemplateEnum.getEnumByDraftType, not from getDraftNumber. The override below only answers
     * callers that ask for the draft number directly.
     */
    DRAFT_QYSDSJB("draft_qysdsjb", new MultiLangEnumBridge("计提底稿编制", "ProvisionHyperlinkParamsEnum_0", "taxc-bdtaxr-common")) { // 企业所得税季报
        @Override
        public FormShowParameter createFormShowParameter(DynamicObject dynamicObject) {
            return createQysdsFormShowParameter(dynamicObject);
        }

        @Override
        public String getDraftNumber() {
            return "tccit_seasonal_declare";
        }

    },
    /**
     * Has no getDraftNumber override, so the form id that createItpJtFormShowParameter sets comes
     * from the base getDraftNumber, meaning TemplateEnum looked up by declare type "sdsjt_bd".
     */
    SDSJT_BD("sdsjt_bd", new MultiLangEnumBridge("底稿编制", "ProvisionHyperlinkParamsEnum_1", "taxc-bdtaxr-common")) {
        @Override
        public FormShowParameter createFormShowParameter(DynamicObject dynamicObject) {
            return createItpJtFormShowParameter(dynamicObject);
        }
    },
    /**
     * Same builder as SDSJT_BD, again with no getDraftNumber override, so its page is resolved
     * through TemplateEnum for "sdsjt_jt".
     */
    SDSJT_JT("sdsjt_jt", new MultiLangEnumBridge("底稿编制", "ProvisionHyperlinkParamsEnum_1", "taxc-bdtaxr-common")) {
        @Override
        public FormShowParameter createFormShowParameter(DynamicObject dynamicObject) {
            return createItpJtFormShowParameter(dynamicObject);
        }

    },
    /**
     * Unlike the SDSJT pair, the override below fixes the form id that
     * createItpJtysbbdFormShowParameter sets, whatever TemplateEnum holds for this code.
     */
    JTYSBBD_BD("jtysbbd_bd", new MultiLangEnumBridge("计提与申报比对编制", "ProvisionHyperlinkParamsEnum_13", "taxc-bdtaxr-common")) { // 计提与申报比对页面映射、传参
        @Override
        public FormShowParameter createFormShowParameter(DynamicObject dynamicObject) {
            return createItpJtysbbdFormShowParameter(dynamicObject);
        }

        @Override
        public String getDraftNumber() {
            return "itp_accrual_declare_than";
        }
    },
    /**
     * Opens the same page and uses the same builder as JTYSBBD_BD; only the code differs.
     */
    JTYSBBD_JT("jtysbbd_jt", new MultiLangEnumBridge("计提与申报比对编制", "ProvisionHyperlinkParamsEnum_13", "taxc-bdtaxr-common")) { // 计提与申报比对页面映射、传参
        @Override
        public FormShowParameter createFormShowParameter(DynamicObject dynamicObject) {
            return createItpJtysbbdFormShowParameter(dynamicObject);
        }

        @Override
        public String getDraftNumber() {
            return "itp_accrual_declare_than";
        }
    },
    /**
     * For this group, which ends at VAT_RTA and CITRTA, the opened page comes from TemplateEnum
     * inside createQysdsFormShowParameter. The getDraftNumber values below take no part in picking
     * that page.
     */
    DRAFT_ZZSYBNSR_SJJT("draft_zzsybnsr_sjjt", new MultiLangEnumBridge("计提底稿编制", "ProvisionHyperlinkParamsEnum_0", "taxc-bdtaxr-common")) { // 增值税一般纳税人
        @Override
        public FormShowParameter createFormShowParameter(DynamicObject dynamicObject) {
            return createQysdsFormShowParameter(dynamicObject);
        }

        @Override
        public String getDraftNumber() {
            return "tcvat_draft_page_sjjt";
        }
    },
    DRAFT_ZZSXGMNSR_SJJT("draft_zzsxgmnsr_sjjt", new MultiLangEnumBridge("计提底稿编制", "ProvisionHyperlinkParamsEnum_0", "taxc-bdtaxr-common")) { // 增值税小规模纳税人
        @Override
        public FormShowParameter createFormShowParameter(DynamicObject dynamicObject) {
            return createQysdsFormShowParameter(dynamicObject);
        }

        @Override
        public String getDraftNumber() {
            return "tcvat_draft_page_sjjt";
        }
    },
    DRAFT_ZZSYBNSR_YBHZ_SJJT("draft_zzsybnsr_ybhz_sjjt", new MultiLangEnumBridge("计提底稿编制", "ProvisionHyperlinkParamsEnum_0", "taxc-bdtaxr-common")) { // 增值税一般纳税人
        @Override
        public FormShowParameter createFormShowParameter(DynamicObject dynamicObject) {
            return createQysdsFormShowParameter(dynamicObject);
        }

        @Override
        public String getDraftNumber() {
            return "tcvat_draft_page_sjjt";
        }
    },
    DRAFT_ZZSYBNSR_YZ_ZJG_SJJT("draft_zzsybnsr_yz_zjg_sjjt", new MultiLangEnumBridge("计提底稿编制", "ProvisionHyperlinkParamsEnum_0", "taxc-bdtaxr-common")) { // 增值税一般纳税人
        @Override
        public FormShowParameter createFormShowParameter(DynamicObject dynamicObject) {
            return createQysdsFormShowParameter(dynamicObject);
        }

        @Override
        public String getDraftNumber() {
            return "tcvat_draft_page_sjjt";
        }
    },
    /**
     * The only member of the group whose getDraftNumber gives "tcvat_rta_edit" instead of
     * "tcvat_draft_page_sjjt". This affects only direct callers of getDraftNumber.
     */
    DRAFT_ZZSYBNSR_HZ_ZJG_SJJT("draft_zzsybnsr_hz_zjg_sjjt", new MultiLangEnumBridge("计提底稿编制", "ProvisionHyperlinkParamsEnum_0", "taxc-bdtaxr-common")) { // 增值税一般纳税人
        @Override
        public FormShowParameter createFormShowParameter(DynamicObject dynamicObject) {
            return createQysdsFormShowParameter(dynamicObject);
        }

        @Override
        public String getDraftNumber() {
            return "tcvat_rta_edit";
        }
    },
    /**
     * Codes are matched case-sensitively by getEnumByTemplateType, so "vat_rta" would fall through
     * to DEFAULT.
     */
    VAT_RTA("VAT_RTA", new MultiLangEnumBridge("计提与申报比对编制", "ProvisionHyperlinkParamsEnum_11", "taxc-bdtaxr-common")) { // 增值税RTA
        @Override
        public FormShowParameter createFormShowParameter(DynamicObject dynamicObject) {
            return createQysdsFormShowParameter(dynamicObject);
        }

        @Override
        public String getDraftNumber() {
            return "tcvat_draft_page_sjjt";
        }
    },
    /**
     * Uses the same createQysdsFormShowParameter path as VAT_RTA, but reports "tccit_sjjt_list" as
     * its draft number.
     */
    CITRTA("CITRTA", new MultiLangEnumBridge("计提与申报比对编制", "ProvisionHyperlinkParamsEnum_11", "taxc-bdtaxr-common")) { // 企业所得税RTA
        @Override
        public FormShowParameter createFormShowParameter(DynamicObject dynamicObject) {
            return createQysdsFormShowParameter(dynamicObject);
        }

        @Override
        public String getDraftNumber() {
            return "tccit_sjjt_list";
        }
    },
    /**
     * The Tcret constants through DRAFT_TCRET_SZYS reuse one builder. That builder picks the page
     * from the record's template type, not from the constant, so getDraftNumber here just repeats
     * the matching switch case.
     */
    DRAFT_TCRET_YHS("yhs", new MultiLangEnumBridge("印花税计提底稿编制", "ProvisionHyperlinkParamsEnum_2", "taxc-bdtaxr-common")) {
        @Override
        public FormShowParameter createFormShowParameter(DynamicObject dynamicObject) {
            return createTcretFormShowParameter(dynamicObject);
        }

        @Override
        public String getDraftNumber() {
            return "tcret_yhs_acccrual";
        }
    },
    DRAFT_TCRET_FCS("fcs", new MultiLangEnumBridge("房产税计提底稿编制", "ProvisionHyperlinkParamsEnum_3", "taxc-bdtaxr-common")) {
        @Override
        public FormShowParameter createFormShowParameter(DynamicObject dynamicObject) {
            return createTcretFormShowParameter(dynamicObject);
        }

        @Override
        public String getDraftNumber() {
            return "tcret_fcs_accrual_draft";
        }
    },
    /**
     * Shares "tcret_fcs_accrual_draft" with DRAFT_TCRET_FCS, both here and in the builder's
     * switch.
     */
    DRAFT_TCRET_CZTDSYS("cztdsys", new MultiLangEnumBridge("城镇土地使用税计提底稿编制", "ProvisionHyperlinkParamsEnum_4", "taxc-bdtaxr-common")) {
        @Override
        public FormShowParameter createFormShowParameter(DynamicObject dynamicObject) {
            return createTcretFormShowParameter(dynamicObject);
        }

        @Override
        public String getDraftNumber() {
            return "tcret_fcs_accrual_draft";
        }
    },
    DRAFT_TCRET_HJBHS("hjbhs", new MultiLangEnumBridge("环保税计提底稿编制", "ProvisionHyperlinkParamsEnum_5", "taxc-bdtaxr-common")) {
        @Override
        public FormShowParameter createFormShowParameter(DynamicObject dynamicObject) {
            return createTcretFormShowParameter(dynamicObject);
        }

        @Override
        public String getDraftNumber() {
            return "tcret_hbs_accrual_draft";
        }
    },
    DRAFT_TCRET_CCS("ccs", new MultiLangEnumBridge("车船税计提底稿编制", "ProvisionHyperlinkParamsEnum_6", "taxc-bdtaxr-common")) {
        @Override
        public FormShowParameter createFormShowParameter(DynamicObject dynamicObject) {
            return createTcretFormShowParameter(dynamicObject);
        }

        @Override
        public String getDraftNumber() {
            return "tcret_ccs_accrual_draft";
        }
    },
    DRAFT_TCRET_SZYS("szys", new MultiLangEnumBridge("水资源税计提底稿编制", "ProvisionHyperlinkParamsEnum_12", "taxc-bdtaxr-common")) {
        @Override
        public FormShowParameter createFormShowParameter(DynamicObject dynamicObject) {
            return createTcretFormShowParameter(dynamicObject);
        }

        @Override
        public String getDraftNumber() {
            return "tcret_szys_accrual_draft";
        }
    },
    /**
     * The three comparison constants use createTcretBDFormShowParameter. Its switch knows only
     * "yhs", "fcs" and "cztdsys", and any other type falls back to "tcret_compare_fcs".
     */
    DRAFT_TCRET_YHS_BD("yhs_bd", new MultiLangEnumBridge("印花税计提比对底稿编制", "ProvisionHyperlinkParamsEnum_7", "taxc-bdtaxr-common")) {
        @Override
        public FormShowParameter createFormShowParameter(DynamicObject dynamicObject) {
            return createTcretBDFormShowParameter(dynamicObject);
        }

        @Override
        public String getDraftNumber() {
            return "tcret_compare_yhs";
        }
    },
    DRAFT_TCRET_FCS_BD("fcs_bd", new MultiLangEnumBridge("房产税计提比对底稿编制", "ProvisionHyperlinkParamsEnum_8", "taxc-bdtaxr-common")) {
        @Override
        public FormShowParameter createFormShowParameter(DynamicObject dynamicObject) {
            return createTcretBDFormShowParameter(dynamicObject);
        }

        @Override
        public String getDraftNumber() {
            return "tcret_compare_fcs";
        }
    },
    DRAFT_TCRET_CZTDSYS_BD("cztdsys_bd", new MultiLangEnumBridge("土地使用税计提比对底稿编制", "ProvisionHyperlinkParamsEnum_9", "taxc-bdtaxr-common")) {
        @Override
        public FormShowParameter createFormShowParameter(DynamicObject dynamicObject) {
            return createTcretBDFormShowParameter(dynamicObject);
        }

        @Override
        public String getDraftNumber() {
            return "tcret_compare_tds";
        }
    },

    /**
     * The five gtcp constants all use createGtcpFormShowParameter. The plain CIT codes open
     * "gtcp_accrual_declare_than", and the three RTA codes open "gtcp_jt_declare_than".
     */
    OVERSEAS_CIT("Overseas_CIT", new MultiLangEnumBridge("通用计提底稿编制", "ProvisionHyperlinkParamsEnum_10", "taxc-bdtaxr-common")) {
        @Override
        public FormShowParameter createFormShowParameter(DynamicObject dynamicObject) {
            return createGtcpFormShowParameter(dynamicObject);
        }

        @Override
        public String getDraftNumber() {
            return "gtcp_accrual_declare_than";
        }
    },

    USA_CIT("USA_CIT", new MultiLangEnumBridge("通用计提底稿编制", "ProvisionHyperlinkParamsEnum_10", "taxc-bdtaxr-common")) {
        @Override
        public FormShowParameter createFormShowParameter(DynamicObject dynamicObject) {
            return createGtcpFormShowParameter(dynamicObject);
        }

        @Override
        public String getDraftNumber() {
            return "gtcp_accrual_declare_than";
        }
    },

    OVERSEAS_VAT_RTA("Overseas_VAT_RTA", new MultiLangEnumBridge("计提与申报比对编制", "ProvisionHyperlinkParamsEnum_11", "taxc-bdtaxr-common")) {
        @Override
        public FormShowParameter createFormShowParameter(DynamicObject dynamicObject) {
            return createGtcpFormShowParameter(dynamicObject);
        }

        @Override
        public String getDraftNumber() {
            return "gtcp_jt_declare_than";
        }
    },

    OVERSEAS_CIT_RTA("Overseas_CIT_RTA", new MultiLangEnumBridge("计提与申报比对编制", "ProvisionHyperlinkParamsEnum_11", "taxc-bdtaxr-common")) {
        @Override
        public FormShowParameter createFormShowParameter(DynamicObject dynamicObject) {
            return createGtcpFormShowParameter(dynamicObject);
        }

        @Override
        public String getDraftNumber() {
            return "gtcp_jt_declare_than";
        }
    },
    USA_CIT_RTA("USA_CIT_RTA", new MultiLangEnumBridge("计提与申报比对编制", "ProvisionHyperlinkParamsEnum_11", "taxc-bdtaxr-common")) {
        @Override
        public FormShowParameter createFormShowParameter(DynamicObject dynamicObject) {
            return createGtcpFormShowParameter(dynamicObject);
        }

        @Override
        public String getDraftNumber() {
            return "gtcp_jt_declare_than";
        }
    },

    /**
     * The seven constants from here on all use createTotfFormShowParameter. That builder hardcodes
     * "totf_sjjt_bill" and never calls getDraftNumber, so these overrides matter only to direct
     * callers.
     */
    DRAFT_SLJSJJ("sljsjj", new MultiLangEnumBridge("计提底稿编制", "ProvisionHyperlinkParamsEnum_0", "taxc-bdtaxr-common")) {
        @Override
        public FormShowParameter createFormShowParameter(DynamicObject dynamicObject) {
            return createTotfFormShowParameter(dynamicObject);
        }


        @Override
        public String getDraftNumber() {
            return "totf_sjjt_bill";
        }
    },
    DRAFT_DWFHF("dwfhf", new MultiLangEnumBridge("计提底稿编制", "ProvisionHyperlinkParamsEnum_0", "taxc-bdtaxr-common")) {
        @Override
        public FormShowParameter createFormShowParameter(DynamicObject dynamicObject) {
            return createTotfFormShowParameter(dynamicObject);
        }


        @Override
        public String getDraftNumber() {
            return "totf_sjjt_bill";
        }
    },
    DRAFT_WHSYJSF("whsyjsf", new MultiLangEnumBridge("计提底稿编制", "ProvisionHyperlinkParamsEnum_0", "taxc-bdtaxr-common")) {
        @Override
        public FormShowParameter createFormShowParameter(DynamicObject dynamicObject) {
            return createTotfFormShowParameter(dynamicObject);
        }


        @Override
        public String getDraftNumber() {
            return "totf_sjjt_bill";
        }
    },
    DRAFT_GHJF("ghjf", new MultiLangEnumBridge("计提底稿编制", "ProvisionHyperlinkParamsEnum_0", "taxc-bdtaxr-common")) {
        @Override
        public FormShowParameter createFormShowParameter(DynamicObject dynamicObject) {
            return createTotfFormShowParameter(dynamicObject);
        }


        @Override
        public String getDraftNumber() {
            return "totf_sjjt_bill";
        }
    },
    DRAFT_GHCBJ("ghcbj", new MultiLangEnumBridge("计提底稿编制", "ProvisionHyperlinkParamsEnum_0", "taxc-bdtaxr-common")) {
        @Override
        public FormShowParameter createFormShowParameter(DynamicObject dynamicObject) {
            return createTotfFormShowParameter(dynamicObject);
        }


        @Override
        public String getDraftNumber() {
            return "totf_sjjt_bill";
        }
    },
    DRAFT_CZLJCLF("czljclf", new MultiLangEnumBridge("计提底稿编制", "ProvisionHyperlinkParamsEnum_0", "taxc-bdtaxr-common")) {
        @Override
        public FormShowParameter createFormShowParameter(DynamicObject dynamicObject) {
            return createTotfFormShowParameter(dynamicObject);
        }


        @Override
        public String getDraftNumber() {
            return "totf_sjjt_bill";
        }
    },
    DRAFT_CJRJYBZJ("cjrjybzj", new MultiLangEnumBridge("计提底稿编制", "ProvisionHyperlinkParamsEnum_0", "taxc-bdtaxr-common")) {
        @Override
        public FormShowParameter createFormShowParameter(DynamicObject dynamicObject) {
            return createTotfFormShowParameter(dynamicObject);
        }


        @Override
        public String getDraftNumber() {
            return "totf_sjjt_bill";
        }
    },
    /**
     * Returned by getEnumByTemplateType for any unknown code. It uses the base
     * createFormShowParameter, so its parameter gets no form id, and the base getDraftNumber,
     * which goes through TemplateEnum.
     */
    DEFAULT("default", new MultiLangEnumBridge("底稿编制", "ProvisionHyperlinkParamsEnum_1", "taxc-bdtaxr-common"));

    /**
     * The code matched by getEnumByTemplateType. createDefaultFormShowParameter and
     * createQysdsFormShowParameter also pass it on as a parameter value.
     */
    private String templatetype;

    /**
     * Supplies the caption set in createDefaultFormShowParameter. Several constants share the same
     * bridge key, so they share a caption.
     */
    private MultiLangEnumBridge draftName;

    ProvisionHyperlinkParamsEnum(String templatetype, MultiLangEnumBridge draftName) {
        this.templatetype = templatetype;
        this.draftName = draftName;
    }

    public String getTemplatetype() {
        return templatetype;
    }

    public MultiLangEnumBridge getDraftName() {
        return draftName;
    }


    /**
     * Scans constants in declaration order and returns the first whose code equals the argument.
     * Each code is a non-null literal, so a null or unmatched argument compares false everywhere
     * and yields DEFAULT rather than null. Passing "default" also returns DEFAULT, through the
     * match.
     */
    public static ProvisionHyperlinkParamsEnum getEnumByTemplateType(String templatetype) {
        for (ProvisionHyperlinkParamsEnum hyperlinkParamsEnum : ProvisionHyperlinkParamsEnum.values()) {
            if (hyperlinkParamsEnum.getTemplatetype().equals(templatetype)) {
                return hyperlinkParamsEnum;
            }
        }
        // 返回默认的
        return DEFAULT;
    }

    /**
     * 开放式构建传参
     */
    public FormShowParameter createFormShowParameter(DynamicObject dynamicObject) {
        // Every constant except DEFAULT overrides this, so only DEFAULT reaches this base version,
        // which sets no form id.
        return createDefaultFormShowParameter(dynamicObject);
    }

    /**
     * Reads the "org" reference and the two period dates from the record, so the record must carry
     * an org. Both dates are written in yyyy-MM-dd form. The map returned here is the one the Itp,
     * Gtcp and Qysds builders later get back through getCustomParams and extend.
     */
    public FormShowParameter createDefaultFormShowParameter(DynamicObject dynamicObject) {
        FormShowParameter param = new FormShowParameter();
        Map<String, Object> customParams = new HashMap<>(4);
        customParams.put("orgid", dynamicObject.getDynamicObject("org").getString("id"));
        customParams.put("orgname", dynamicObject.getDynamicObject("org").getString("name"));
        Date skssqq = dynamicObject.getDate("skssqq");
        Date skssqz = dynamicObject.getDate("skssqz");
        // Passes the constant's own code, not the record's template type, so DEFAULT sends
        // "default".
        customParams.put("templatetype", templatetype);
        customParams.put("skssqq", DateUtils.format(skssqq, "yyyy-MM-dd"));
        customParams.put("skssqz", DateUtils.format(skssqz, "yyyy-MM-dd"));
        param.setCustomParams(customParams);
        param.setCaption(draftName.loadKDString());
        return param;
    }

    /**
     * Only SDSJT_BD, SDSJT_JT and DEFAULT keep this version. It asks TemplateEnum for the entry
     * whose declare type equals this code and returns that entry's declare page.
     */
    public String getDraftNumber() {
        return TemplateEnum.getEnumByDeclareType(templatetype).getDeclarePage();
    }

    /**
     * Renames record fields to page parameters: taxsystem.id becomes taxationsys, accountsettype
     * becomes zt_type, remarks becomes comment and billstatus becomes papers_status. Unlike the
     * Jtysbbd builder, it also passes the adjust-period flag and value.
     */
    protected FormShowParameter createItpJtFormShowParameter(DynamicObject dynamicObject) {
        FormShowParameter formShowParameter = createDefaultFormShowParameter(dynamicObject);
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        customParams.put("taxationsys", dynamicObject.getLong("taxsystem.id"));
        customParams.put("zt_type", dynamicObject.getString("accountsettype"));
        customParams.put("billno", dynamicObject.getString("billno"));
        customParams.put("comment", dynamicObject.getString("remarks"));
        customParams.put("papers_status", dynamicObject.getString("billstatus"));
        customParams.put("comparisontype", dynamicObject.getString("comparisontype"));
        customParams.put("isadjustperiod", dynamicObject.getBoolean("isadjustperiod"));
        customParams.put("adjustperiod", dynamicObject.getString("adjustperiod"));
        // getDraftNumber is dispatched on the constant, so an override wins. If there is none, the
        // TemplateEnum lookup in the base version decides the page.
        formShowParameter.setFormId(getDraftNumber());
        formShowParameter.setCustomParams(customParams);
        return formShowParameter;
    }

    /**
     * Same field mapping as createItpJtFormShowParameter but without the adjust-period pair. For
     * JTYSBBD_JT the form id comes out as "itp_accrual_declare_than".
     */
    protected FormShowParameter createItpJtysbbdFormShowParameter(DynamicObject dynamicObject) {
        FormShowParameter formShowParameter = createDefaultFormShowParameter(dynamicObject);
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        customParams.put("taxationsys", dynamicObject.getLong("taxsystem.id"));
        customParams.put("zt_type", dynamicObject.getString("accountsettype"));
        customParams.put("billno", dynamicObject.getString("billno"));
        customParams.put("comment", dynamicObject.getString("remarks"));
        customParams.put("papers_status", dynamicObject.getString("billstatus"));
        customParams.put("comparisontype", dynamicObject.getString("comparisontype"));
        formShowParameter.setFormId(getDraftNumber());
        formShowParameter.setCustomParams(customParams);
        return formShowParameter;
    }

    /**
     * Adds the bill number and the ids of the tax system, tax type and tax area group to the
     * default parameters. The page comes from the constant's getDraftNumber, for example
     * "gtcp_jt_declare_than" for USA_CIT_RTA.
     */
    public FormShowParameter createGtcpFormShowParameter(DynamicObject dynamicObject) {
        FormShowParameter formShowParameter = createDefaultFormShowParameter(dynamicObject);
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        customParams.put("billno", dynamicObject.getString("billno"));
        customParams.put("taxationsys", dynamicObject.getLong("taxsystem.id"));
        customParams.put("taxcategory", dynamicObject.getLong("taxtype.id"));
        customParams.put("taxareagroup", dynamicObject.getLong("taxareagroup.id"));
        formShowParameter.setFormId(getDraftNumber());
        formShowParameter.setCustomParams(customParams);

        return formShowParameter;
    }

    /**
     * openDraftPage is fixed to true, so the draft branch below is the one that runs. It sets
     * viewDraft, computes a limit from the two period dates, and uses TemplateEnum's draft page as
     * the form id.
     */
    protected FormShowParameter createQysdsFormShowParameter(DynamicObject dynamicObject) {
        boolean openDraftPage = true;
        FormShowParameter formShowParameter = createDefaultFormShowParameter(dynamicObject);
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Date skssqq = dynamicObject.getDate("skssqq");
        Date skssqz = dynamicObject.getDate("skssqz");

        customParams.put("skssqq", DateUtils.format(skssqq, "yyyy-MM-dd"));
        customParams.put("skssqz", DateUtils.format(skssqz, "yyyy-MM-dd"));
        customParams.put("draftpurpose", dynamicObject.getString("draftpurpose"));

        // This local hides the field. The record's template type wins, and the constant's own code
        // is used only when that number is empty. For example, VAT_RTA with no number on the
        // record looks up TemplateEnum by "VAT_RTA".
        String templatetype = dynamicObject.getString("templatetype.number");
        if (EmptyCheckUtils.isEmpty(templatetype)) {
            templatetype = this.templatetype;
        }

        TemplateEnum draftEnum = TemplateEnum.getEnumByDraftType(templatetype);
        if (openDraftPage) {
            // viewDraft is stored as the string "true", not as a Boolean, so a page reading it
            // must compare text.
            customParams.put("viewDraft", "true");
            customParams.put("limit", DateUtils.getTaxLimit(skssqq, skssqz));
            formShowParameter.setFormId(draftEnum.getDraftPage());
        } else {
            formShowParameter.setFormId(draftEnum.getDeclarePage());
        }
        formShowParameter.setCustomParams(customParams);
        return formShowParameter;
    }

    /**
     * Builds a BillShowParameter from scratch instead of extending createDefaultFormShowParameter.
     * The page therefore gets no org, period or caption, only drafttype plus the record's primary
     * key.
     */
    protected FormShowParameter createTcretFormShowParameter(DynamicObject dynamicObject) {
        String accrualDraftType = dynamicObject.getString("templatetype.number");
        // When the record has no template type number, the type is recovered from the record's tax
        // type id through AccrualListEnum. If that also finds nothing, accrualDraftType stays
        // null.
        if (EmptyCheckUtils.isEmpty(accrualDraftType)) {
            AccrualListEnum accrualListEnum = AccrualListEnum.valueOfBaseTaxId(dynamicObject.getLong("taxtype.id"));
            if (accrualListEnum != null) {
                accrualDraftType = accrualListEnum.getTaxtype();
            }
        }

        // drafttype can be put as null here, because HashMap accepts null values.
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("drafttype", accrualDraftType);
        // 根据计提模板类型获取底稿编码
        String formId = "tcret_fcs_accrual_draft";
        // Switching on a null String would throw NullPointerException, so null is mapped to "" and
        // lands in default. That leaves the preset "tcret_fcs_accrual_draft". A record of type
        // "ccs" opens "tcret_ccs_accrual_draft" even when reached through DRAFT_TCRET_YHS.
        switch (accrualDraftType == null ? "" : accrualDraftType) {
        case "yhs":
            formId = "tcret_yhs_acccrual";
            break;
        case "fcs":
            formId = "tcret_fcs_accrual_draft";
            break;
        case "cztdsys":
            formId = "tcret_fcs_accrual_draft";
            break;
        case "hjbhs":
            formId = "tcret_hbs_accrual_draft";
            break;
        case "ccs":
            formId = "tcret_ccs_accrual_draft";
            break;
        case "szys":
            formId = "tcret_szys_accrual_draft";
            break;
        default:
            break;
        }
        // 新打开的页面是展现态，还是编辑态
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setCustomParams(customParams);
        // The page opens on the selected record itself, in edit status, in a new main tab.
        billShowParameter.setPkId(dynamicObject.getPkValue());
        billShowParameter.setStatus(OperationStatus.EDIT);
        billShowParameter.setFormId(formId);
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return billShowParameter;
    }

    /**
     * Mirrors createTcretFormShowParameter, including the type fallback and the null-to-"" switch
     * guard, but maps to comparison pages. Types without their own case, such as "hjbhs", open the
     * preset "tcret_compare_fcs".
     */
    protected FormShowParameter createTcretBDFormShowParameter(DynamicObject dynamicObject) {
        String accrualDraftType = dynamicObject.getString("templatetype.number");
        if (EmptyCheckUtils.isEmpty(accrualDraftType)) {
            AccrualListEnum accrualListEnum = AccrualListEnum.valueOfBaseTaxId(dynamicObject.getLong("taxtype.id"));
            if (accrualListEnum != null) {
                accrualDraftType = accrualListEnum.getTaxtype();
            }
        }

        Map<String, Object> customParams = new HashMap<>();
        customParams.put("drafttype", accrualDraftType);
        // 根据计提模板类型获取底稿编码
        String formId = "tcret_compare_fcs";
        switch (accrualDraftType == null ? "" : accrualDraftType) {
        case "yhs":
            formId = "tcret_compare_yhs";
            break;
        case "fcs":
            formId = "tcret_compare_fcs";
            break;
        case "cztdsys":
            formId = "tcret_compare_tds";
            break;
        default:
            break;
        }
        // 新打开的页面是展现态，还是编辑态
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setCustomParams(customParams);
        billShowParameter.setPkId(dynamicObject.getPkValue());
        billShowParameter.setStatus(OperationStatus.EDIT);
        billShowParameter.setFormId(formId);
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return billShowParameter;
    }

    /**
     * Ignores the record's type and every field except its primary key. It always opens
     * "totf_sjjt_bill" with an empty parameter map in a new main tab. Unlike the Tcret builders,
     * it sets no operation status.
     */
    protected FormShowParameter createTotfFormShowParameter(DynamicObject dynamicObject) {
        Map<String, Object> customParams = new HashMap<>();
        String formId = "totf_sjjt_bill";
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setCustomParams(customParams);
        billShowParameter.setPkId(dynamicObject.getPkValue());
        billShowParameter.setFormId(formId);
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return billShowParameter;
    }

}
