/*
 * Converts one declaration DynamicObject into the four queue payloads: the declaration message, a
 * data list, a draft message and an accrual message. The template type read from
 * "templatetype.number" drives the tax class, draft type, table type and entity name. Other fields
 * go through the private getters, which check containsProperty first. An entity that lacks a field
 * therefore yields "", null or zero instead of failing. Only buildDeclareMQMessageData reads the
 * database, through doGetBaseTaxTypeId.
 */
package kd.taxc.bdtaxr.common.mq.messagebuilder.impl;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.TemplateTypeConstant;
import kd.taxc.bdtaxr.common.enums.TableTypeMapTemplateTypeEnum;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.mq.DeclareMQEvent;
import kd.taxc.bdtaxr.common.mq.DeclareMQMessage;
import kd.taxc.bdtaxr.common.mq.DeclareMQMessageData;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.bdtaxr.common.mq.accrual.AccrualMQMessage;
import kd.taxc.bdtaxr.common.mq.draft.DraftMQMessage;
import kd.taxc.bdtaxr.common.mq.messagebuilder.DeclareMQMessageBuilder;
import kd.taxc.bdtaxr.common.taxdeclare.draft.DraftConstant;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 基础申报MQ消息构建
 *
 */

public class DefaultDeclareMQMessageBuilder implements DeclareMQMessageBuilder {

    @Override
    public DeclareMQMessage buildDeclareMQMessage(DynamicObject declare, String topic, String event, Map<String, Object> params) {
        DeclareMQMessage message = new DeclareMQMessage();
        // The template type is read directly, without the containsProperty guard the other fields
        // get.
        String templateType = declare.getString("templatetype.number");
        message.setTax(TemplateTypeConstant.getTypeByValue(templateType));
        message.setTopic(topic);
        message.setEvent(DeclareMQEvent.match(event));
        message.setSbbid(getStringValue(declare, "id"));
        message.setOrg(getDynamicObjectValue(declare, "org"));
        message.setSkssqq(getDateStringValue(declare, "skssqq"));
        message.setSkssqz(getDateStringValue(declare, "skssqz"));
        message.setDeclareType(templateType);
        message.setBillno(getStringValue(declare, "billno"));
        message.setDeclarestatus(getStringValue(declare, "declarestatus"));
        message.setPaystatus(getStringValue(declare, "paystatus"));
        message.setTaxauthority(getDynamicObjectValue(declare, "taxauthority"));
        message.setTaxationsys(getDynamicObjectValue(declare, "taxsystem"));
        message.setTaxareagroup(getDynamicObjectValue(declare, "taxareagroup"));
        // The status values in params are applied after the entity's, so they win. For example,
        // {"paystatus": "1"} replaces the entity's paystatus. A value EmptyCheckUtils considers
        // empty leaves the entity value in place. A non-String value fails the cast.
        if (EmptyCheckUtils.isNotEmpty(params)) {
            if (EmptyCheckUtils.isNotEmpty(params.get("declarestatus"))) {
                message.setDeclarestatus((String) params.get("declarestatus"));
            }
            if (EmptyCheckUtils.isNotEmpty(params.get("paystatus"))) {
                message.setPaystatus((String) params.get("paystatus"));
            }
        }
        return message;
    }


    /**
     * Always returns a one-element immutable list. The tax type id comes from a chain: template
     * type to tax class (TemplateTypeConstant), then to base tax code
     * (DeclareTaxType.nssbMatchBase), then to the id (doGetBaseTaxTypeId). skssqq/skssqz fill both
     * the period fields and startDate/endDate.
     */
    @Override
    public List<DeclareMQMessageData> buildDeclareMQMessageData(DynamicObject declare, Map<String, Object> params) {
        String templateType = declare.getString("templatetype.number");
        DeclareMQMessageData data = new DeclareMQMessageData();
        data.setBusinessSource("0"); //0正常流程
        data.setDeclareType(templateType); //申报表类型
        // The table type is set only for template types that the enum maps. Otherwise it is left
        // unset.
        if (TableTypeMapTemplateTypeEnum.getEnumByTemplateType(templateType) != null) {//生成申报表任务类型
            data.setTableType(TableTypeMapTemplateTypeEnum.getEnumByTemplateType(templateType).getTableType());
        }
        data.setTaxType(doGetBaseTaxTypeId(DeclareTaxType.nssbMatchBase(TemplateTypeConstant.getTypeByValue(templateType)))); //基础税种ID
        data.setDataType(getStringValue(declare, "datatype"));
        data.setSbbid(getStringValue(declare, "id")); //申报主表ID
        data.setBillNo(getStringValue(declare, "billno")); //申报单号
        data.setBillStatus(getStringValue(declare, "billstatus"));//单据状态
        data.setOrg(getDynamicObjectValue(declare, "org"));
        data.setSkssqq(getDateStringValue(declare, "skssqq"));
        data.setSkssqz(getDateStringValue(declare, "skssqz"));
        data.setStartDate(getDateStringValue(declare, "skssqq")); //税款起始期
        data.setEndDate(getDateStringValue(declare, "skssqz")); //税款结束期
        data.setSerialno(getStringValue(declare, "serialno")); //流水号
        // The paid amount becomes BigDecimal.ZERO when absent or null, so it is never null.
        // paydate keeps its time of day, unlike the period dates.
        data.setSjje(getBigDecimalValue(declare, "sjje")); //实缴金额
        data.setPaydate(getDateTimeStringValue(declare, "paydate")); //缴款日期
        //实体名称
        TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(templateType);
        if (templateEnum != null)
            data.setEntityName(templateEnum.getDraftQueryPage());
        return Collections.singletonList(data);
    }


    /**
     * The draft type is always derived from the template type here, whereas DraftMQSender first
     * uses the entity's own drafttype. The tax class is then looked up from that draft type.
     */
    @Override
    public DraftMQMessage buildDraftMQMessage(DynamicObject declare, String topic, String event, Map<String, Object> params) {
        DraftMQMessage message = new DraftMQMessage();
        String templatetype  = declare.getString("templatetype.number");
        message.setTemplatetype(templatetype);
        String drafttype = TemplateTypeConstant.getDraftTypeByDraftTemplateType(templatetype);
        message.setTax(DraftConstant.getTaxByDraftType(drafttype));
        message.setDrafttype(drafttype);
        message.setTopic(topic);
        message.setEvent(DeclareMQEvent.match(event));
        message.setOrg(getDynamicObjectValue(declare, "org"));
        message.setSkssqq(getDateStringValue(declare, "skssqq"));
        message.setSkssqz(getDateStringValue(declare, "skssqz"));
        message.setType(getStringValue(declare, "type"));
        message.setDraftPurpose(getStringValue(declare, "draftpurpose"));
        message.setBillno(getStringValue(declare, "billno"));
        message.setBillstatus(getStringValue(declare, "billstatus"));
        message.setTaxationsys(getDynamicObjectValue(declare, "taxsystem"));
        message.setTaxareagroup(getDynamicObjectValue(declare, "taxareagroup"));
        return message;
    }

    /**
     * Unlike the other builders, this one passes the period as Date objects, with null when the
     * property is absent, rather than as formatted strings.
     */
    @Override
    public AccrualMQMessage buildAccrualMQMessage(DynamicObject declare, String topic, String event, Map<String, Object> params) {
        AccrualMQMessage message = new AccrualMQMessage();
        message.setOrgid(getDynamicObjectValue(declare, "org"));
        message.setTaxsystem(getDynamicObjectValue(declare, "taxsystem"));
        message.setTaxareagroup(getDynamicObjectValue(declare, "taxareagroup"));
        message.setTaxtype(getDynamicObjectValue(declare, "taxtype"));
        message.setAccountsettype(getStringValue(declare,"accountsettype"));
        message.setTemplatetype(declare.getString("templatetype.number"));
        message.setSkssqq(getDateValue(declare, "skssqq"));
        message.setSkssqz(getDateValue(declare, "skssqz"));
        return message;
    }


    /**
     * The additional-tax code short-circuits to the fixed id "2" without a query. Any other code
     * is looked up by number in bd_taxcategory, and null is returned when no row matches.
     */
    private static String doGetBaseTaxTypeId(String taxTypeNumber) {
        if (DeclareTaxType.FJSF.getBaseTaxCode().equals(taxTypeNumber)) {
            return "2";//附加税费默认税种ID
        }
        //根据 number 获取baseTaxTypeId
        DynamicObject obj = QueryServiceHelper.queryOne("bd_taxcategory", "id", new QFilter[]{new QFilter("number", "=", taxTypeNumber)});
        return obj == null ? null : obj.getString("id");
    }

    private static BigDecimal getBigDecimalValue(DynamicObject entity, String key) {
        if (entity.containsProperty(key) && entity.getBigDecimal(key) != null) {
            return entity.getBigDecimal(key);
        }
        return BigDecimal.ZERO;
    }

    /**
     * Returns null only when the entity lacks the property. Otherwise it returns whatever getDate
     * yields, which may itself be null.
     */
    private static Date getDateValue(DynamicObject entity, String key) {
        if (!entity.containsProperty(key)) {
            return null;
        }
        return entity.getDate(key);
    }
    
    /**
     * Returns "" when the property is absent or its date is null. Otherwise it formats with
     * DateUtils' default pattern.
     */
    private static String getDateStringValue(DynamicObject entity, String key) {
        if (entity.containsProperty(key) && entity.getDate(key) != null) {
            return DateUtils.format(entity.getDate(key));
        }
        return "";
    }

    /**
     * Same guard as getDateStringValue, but formats with "yyyy-MM-dd HH:mm:ss" so the time of day
     * is kept.
     */
    private static String getDateTimeStringValue(DynamicObject entity, String key) {
        if (entity.containsProperty(key) && entity.getDate(key) != null) {
            return DateUtils.format(entity.getDate(key), "yyyy-MM-dd HH:mm:ss");
        }
        return "";
    }

    /**
     * Returns "" only when the property is missing. A present property passes through getString
     * unchanged.
     */
    private static String getStringValue(DynamicObject entity, String key) {
        if (!entity.containsProperty(key)) {
            return "";
        }
        return entity.getString(key);
    }

    /**
     * A reference object yields its "id", a String is parsed, and a Long passes through. Other
     * types, such as Integer, give null. A non-numeric string throws NumberFormatException to the
     * caller.
     */
    private static Long getDynamicObjectValue(DynamicObject entity, String key) {
        if (!entity.containsProperty(key)) {
            return null;
        }
        Object value = entity.get(key);
        if (value instanceof DynamicObject)
            return ((DynamicObject) value).getLong("id");
        if (value instanceof String)
            return Long.valueOf((String) value);
        if (value instanceof Long) {
            return (Long) value;
        }
        return null;
    }
}
