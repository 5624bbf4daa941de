/*
 * Builds the FormShowParameter that opens the declaration draft form linked from a payment or
 * refund record, with behaviour chosen by the declaration template type. getEnumByTemplateType
 * picks a constant, and createFormShowParameter fills custom params from the record's org, tax
 * period dates and template type. The two CIT constants also add billno, tax system, category and
 * area group, and set the form id from their fixed getDraftNumber. DEFAULT sets no form id while
 * building the parameter; its getDraftNumber resolves a page through TemplateEnum instead.
 */
package kd.taxc.bdtaxr.common.enums;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public enum PayRefundHyperlinkParamsEnum {
    /**
     * OVERSEAS_CIT and USA_CIT share one caption resource but open different draft forms.
     */
    OVERSEAS_CIT("Overseas_CIT",
            new MultiLangEnumBridge("申报底稿编制", "PayRefundHyperlinkParamsEnum_0", "taxc-bdtaxr-common")) {
        @Override
        public FormShowParameter createFormShowParameter(DynamicObject dynamicObject) {
            return createGtcpFormShowParameter(dynamicObject);
        }

        @Override
        public String getDraftNumber() {
            return "gtcp_normal_declare";
        }
    },
    USA_CIT("USA_CIT",
            new MultiLangEnumBridge("申报底稿编制", "PayRefundHyperlinkParamsEnum_0", "taxc-bdtaxr-common")) {
        @Override
        public FormShowParameter createFormShowParameter(DynamicObject dynamicObject) {
            return createGtcpFormShowParameter(dynamicObject);
        }

        @Override
        public String getDraftNumber() {
            return "gtcp_accrual_declare_than";
        }
    },
    DEFAULT("default", new MultiLangEnumBridge("申报底稿编制", "PayRefundHyperlinkParamsEnum_0", "taxc-bdtaxr-common"));

    /**
     * 对应申报表的模板类型
     */
    private String templatetype;


    /**
     * 底稿名称
     */
    private MultiLangEnumBridge draftName;

    PayRefundHyperlinkParamsEnum(String templatetype, MultiLangEnumBridge draftName) {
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
     * Matching on the template type is exact and case-sensitive, and an unknown or null type falls
     * back to DEFAULT, so the result is never null. For example, "USA_CIT" returns USA_CIT, but
     * "usa_cit" returns DEFAULT.
     */
    public static PayRefundHyperlinkParamsEnum getEnumByTemplateType(String templatetype) {
        for (PayRefundHyperlinkParamsEnum hyperlinkParamsEnum : values()) {
            if(hyperlinkParamsEnum.getTemplatetype().equals(templatetype)) {
                return hyperlinkParamsEnum;
            }
        }
        return DEFAULT;
    }


    public FormShowParameter createFormShowParameter(DynamicObject dynamicObject) {
        return createDefaultFormShowParameter(dynamicObject);
    }

    /**
     * The record must carry an org reference with a loaded name, plus skssqq and skssqz dates,
     * which are written as yyyy-MM-dd text. The templatetype param is this constant's own code, so
     * DEFAULT writes "default" whatever type the caller looked up.
     */
    public FormShowParameter createDefaultFormShowParameter(DynamicObject dynamicObject) {
        FormShowParameter param = new FormShowParameter();
        Map<String, Object> customParams = new HashMap<>(4);
        customParams.put("orgid", dynamicObject.getString("org.id"));
        customParams.put("orgname", dynamicObject.getDynamicObject("org").getString("name"));
        Date skssqq = dynamicObject.getDate("skssqq");
        Date skssqz = dynamicObject.getDate("skssqz");
        customParams.put("templatetype", templatetype);
        customParams.put("skssqq", DateUtils.format(skssqq, "yyyy-MM-dd"));
        customParams.put("skssqz", DateUtils.format(skssqz, "yyyy-MM-dd"));
        param.setCustomParams(customParams);
        // 设置标题
        param.setCaption(draftName.loadKDString());
        return param;
    }

    /**
     * Used only by DEFAULT, which does not override it. The page returned is whatever TemplateEnum
     * gives for the code "default".
     */
    public String getDraftNumber() {
        return TemplateEnum.getEnumByDeclareType(templatetype).getDeclarePage();
    }

    /**
     * Extends the default parameter by writing into the same custom-params map that
     * getCustomParams returns. The setCustomParams call reapplies that map. Ids are read with
     * getLong from the record's taxsystem, taxtype and taxareagroup references.
     */
    public FormShowParameter createGtcpFormShowParameter(DynamicObject dynamicObject) {
        // 创建表单参数
        FormShowParameter formShowParameter = createDefaultFormShowParameter(dynamicObject);
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // 缴款凭证编号
        customParams.put("billno", dynamicObject.getString("billno"));
        customParams.put("taxationsys", dynamicObject.getLong("taxsystem.id"));
        customParams.put("taxcategory", dynamicObject.getLong("taxtype.id"));
        customParams.put("taxcategory.number", dynamicObject.getString("taxtype.number"));
        customParams.put("taxareagroup", dynamicObject.getLong("taxareagroup.id"));
        // 底稿表单编号
        formShowParameter.setFormId(getDraftNumber());
        formShowParameter.setCustomParams(customParams);
        return formShowParameter;
    }
}
