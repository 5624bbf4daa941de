/*
 * Turns a declaration form held in a DynamicObject into a DeclareMQMessage and publishes it as
 * JSON. Most sending entry points first settle a tax period. They then build the header with
 * transformMessage and a base payload record with transformData, and let doCheckData expand that
 * record into per-tax-type records. Unless the caller supplies them, those records get their paid
 * amount and pay date from bdtaxr_pay_record rows sharing the form's sbbid. The message goes to
 * every queue in MQConstant.DECLARE_QUEUES and afterwards to the taxable-list topic. Sending
 * methods catch and log their own exceptions, so callers get no failure signal; buildMessage
 * assembles the same message without sending it.
 */
package kd.taxc.bdtaxr.common.mq;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.TemplateTypeConstant;
import kd.taxc.bdtaxr.common.enums.PayRecordTaxtypeEnum;
import kd.taxc.bdtaxr.common.enums.TableTypeMapTemplateTypeEnum;
import kd.taxc.bdtaxr.common.mq.oversea.TjsjbMetadataidEnum;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;

/**
 * Every member is static; the unqualified send calls resolve to MQSender, which this class
 * extends.
 */
public class DeclareMQSender extends MQSender {

    private static final Log logger = LogFactory.getLog(DeclareMQSender.class);

    /**
     * 发送mq
     *
     * @param message mq实体
     */
    private static void sendDeclareMQ(DeclareMQMessage message) {
        // The message is serialized afresh for each queue, so every queue receives identical JSON
        // built from the message as it stands when this runs.
        for(String declareQueue : MQConstant.DECLARE_QUEUES){
            send(declareQueue, JsonUtil.toJson(message));
        }

    }

    private static void sendTaxableListMQ(DeclareMQMessage message) {
        // All taxable-list traffic goes to this one fixed topic, whatever the message's own topic
        // field says.
        send("taxc.common.declare.taxableList", JsonUtil.toJson(message));

    }

    /**
     * 发送mq (应纳税清单专用)
     *
     * @param message mq实体
     */
    private static void sendTaxableListMQByMessage( DynamicObject entity,String type,String operation, DeclareMQMessage message) {

        // The message is forwarded unchanged, so whatever data list the caller set beforehand is
        // what the taxable-list topic receives.
        sendTaxableListMQ(message);
    }




    /**
     * 发送mq
     *
     * @param entity    申报表
     * @param startdate 开始日期
     * @param enddate   结束日期
     * @param type      消息主题
     */
    public static void sendTaxableListMQ(DynamicObject entity, Date startdate, Date enddate, String type, String operation) {
        try {
            // Only the header is built here and no data list is attached, so the taxable-list
            // topic receives the message with its data unset.
            DeclareMQMessage message = transformMessage(entity, startdate, enddate, type, operation);
            sendTaxableListMQByMessage(entity,type,operation,message);
        } catch (Exception e) {
            // Only the exception message is logged, so a failure in building or sending leaves the
            // caller unaware.
            logger.error("DeclareMQSender sendTaxableListMQ error:{}", e.getMessage());
        }

    }
    /**
     * 发送mq
     *
     * @param entity    申报表
     * @param startdate 开始日期
     * @param enddate   结束日期
     * @param type      消息主题
     */
    public static void sendMQ(DynamicObject entity, Date startdate, Date enddate, String type, String operation) {
        try {
            DeclareMQMessage message = transformMessage(entity, startdate, enddate, type, operation);
            DeclareMQMessageData data = transformData(entity, startdate, enddate);
            // The data must be attached before either send, so the declare queues and the
            // taxable-list topic see the same expanded record list.
            message.setData(doCheckData(data,null));
            sendDeclareMQ(message);
            sendTaxableListMQByMessage(entity,type,operation,message);
        } catch (Exception e) {
            logger.error("DeclareMQSender send error:{}", e.getMessage());
        }
    }

    /**
     * 发送mq
     *
     * @param entity    申报表
     * @param startdate 开始日期
     * @param enddate   结束日期
     * @param type      消息主题
     */
    private static void sendMQ(DynamicObject entity, Date startdate, Date enddate, String type, String operation, String entityName) {
        // Reached from the payDate overload that takes an entity name; the build and send steps
        // match the public five-argument overload.
        try {
            DeclareMQMessage message = transformMessage(entity, startdate, enddate, type, operation);
            DeclareMQMessageData data = transformData(entity, startdate, enddate);
            message.setData(doCheckData(data,null));
            sendDeclareMQ(message);
            sendTaxableListMQByMessage(entity,type,operation,message);
        } catch (Exception e) {
            logger.error("DeclareMQSender send error:{}", e.getMessage());
        }
    }


    
    /**
     * 发送mq
     *
     * @param entity    申报表
     * @param startdate 开始日期
     * @param enddate   结束日期
     * @param type      消息主题
     */
    public static void sendMQ(DynamicObject entity, Date startdate, Date enddate, BigDecimal sjje, Date paydate, String taxtype, String type, String operation) {
        try {
            DeclareMQMessage message = transformMessage(entity, startdate, enddate, type, operation);
            DeclareMQMessageData data = transformData(entity, startdate, enddate);
            // Paid amount, pay date and tax type come from the caller here, so no pay-record query
            // runs and exactly one record is sent.
            message.setData(doCheckData(data,sjje,paydate,taxtype));
            sendDeclareMQ(message);
            sendTaxableListMQByMessage(entity,type,operation,message);
        } catch (Exception e) {
            logger.error("DeclareMQSender send error:{}", e.getMessage());
        }
    }

    /**
     * 发送mq
     *
     * @param entity    申报表
     * @param startdate 开始日期
     * @param enddate   结束日期
     * @param type      消息主题
     */
    public static void sendMQBeforeDelete(DynamicObject entity, Date startdate, Date enddate, String type, String operation, List<DeclareMQMessageData> queryBeforeDeleteData) {
        try {
            DeclareMQMessage message = transformMessage(entity, startdate, enddate, type, operation);
            DeclareMQMessageData data = transformData(entity, startdate, enddate);
            // The pre-delete records only shape the result for the ccxws, qtsf_tysbb and
            // qtsf_fsstysbb template types, and only when the zzs, fjsf and fcs branches of
            // doCheckData have not already returned.
            message.setData(doCheckData(data,queryBeforeDeleteData));
            sendDeclareMQ(message);
            sendTaxableListMQByMessage(entity,type,operation,message);
        } catch (Exception e) {
            logger.error("DeclareMQSender send error:{}", e.getMessage());
        }
    }

    /**
     * 构建mq消息，不发送
     * @param entity    申报表
     * @param startdate 开始日期
     * @param enddate   结束日期
     * @param type      消息主题
     */
    public static DeclareMQMessage buildMessage(DynamicObject entity, Date startdate, Date enddate, String type, String operation){
        // transformMessage and transformData run outside the try, so their failures reach the
        // caller; only a clone failure is caught, and then the message is returned with no data.
        DeclareMQMessage message = transformMessage(entity, startdate, enddate, type, operation);
        DeclareMQMessageData data = transformData(entity, startdate, enddate);
        try {
            message.setData(doCheckData(data, null));
        } catch (CloneNotSupportedException e) {
            logger.error("DeclareMQSender send error:{}", e.getMessage());
        }
        return message;
    }

    public static void sendMQ(DynamicObject entity, Date payDate, String type, String operation, String entityName) {
        try {
            Date startdate;
            Date enddate;
            // With a pay date, the period is the whole calendar month containing it; without one,
            // it runs from the first day of the skssqq month to the last day of the skssqz month,
            // so a quarterly form keeps its three-month span.
            if (null != payDate) {
                startdate = DateUtils.getFirstDateOfMonth(payDate);
                enddate = DateUtils.getLastDateOfMonth(payDate);
            } else {
                startdate = DateUtils.getFirstDateOfMonth(entity.getDate("skssqq"));
                enddate = DateUtils.getLastDateOfMonth(entity.getDate("skssqz"));
            }
            // Delegates to the private overload, which has its own try, so the outer catch here
            // mainly covers the date lookup.
            sendMQ(entity, startdate, enddate, type, operation, entityName);
        } catch (Exception e) {
            logger.error("DeclareMQSender send error:{}", e.getMessage());
        }
    }

    public static void sendMQ(DynamicObject entity, Date payDate, String type, String operation) {
        try {
            Date startdate;
            Date enddate;
            if (null != payDate) {
                startdate = DateUtils.getFirstDateOfMonth(payDate);
                enddate = DateUtils.getLastDateOfMonth(payDate);
            } else {
                startdate = DateUtils.getFirstDateOfMonth(entity.getDate("skssqq"));
                enddate = DateUtils.getLastDateOfMonth(entity.getDate("skssqz"));
            }
            // Hands the month-aligned dates to the public five-argument overload.
            sendMQ(entity, startdate, enddate, type, operation);
        } catch (Exception e) {
            logger.error("DeclareMQSender send error:{}", e.getMessage());
        }
    }

    /**
     * 发送mq
     *
     * @param list      申报表
     * @param tableType 申报表数据类型
     * @param type      消息主题
     */
    public static void sendMQ(DynamicObjectCollection list, String tableType, String type, String operation) {
        // Each row has its own try, so a failure on one form is logged and the loop continues with
        // the next.
        for (DynamicObject entity : list) {
            try {
                // Unlike the payDate overloads, the form's own period dates are used as they
                // stand, without aligning them to month boundaries.
                Date startdate = entity.getDate("skssqq");
                Date enddate = entity.getDate("skssqz");
                DeclareMQMessage message = transformMessage(entity, startdate, enddate, type, operation);
                // The caller's tableType replaces whatever table type transformData derived from
                // the template type.
                DeclareMQMessageData data = transformData(entity, startdate, enddate, tableType);
                message.setData(doCheckData(data,null));
                sendDeclareMQ(message);
                sendTaxableListMQByMessage(entity,type,operation,message);
            } catch (Exception e) {
                logger.error("DeclareMQSender send error:{}", e.getMessage());
            }
        }
    }

    /**
     * 发送mq
     *
     * @param list      申报表
     * @param tableType 申报表数据类型
     * @param type      消息主题
     */
    public static void sendMQ(DynamicObjectCollection list, String tableType, String type, String operation, String entityName) {
        // Same per-row flow as the four-argument collection overload.
        for (DynamicObject entity : list) {
            try {
                Date startdate = entity.getDate("skssqq");
                Date enddate = entity.getDate("skssqz");
                DeclareMQMessage message = transformMessage(entity, startdate, enddate, type, operation);
                DeclareMQMessageData data = transformData(entity, startdate, enddate, tableType);
                message.setData(doCheckData(data,null));
                sendDeclareMQ(message);
                sendTaxableListMQByMessage(entity,type,operation,message);
            } catch (Exception e) {
                logger.error("DeclareMQSender send error:{}", e.getMessage());
            }
        }
    }

    /**
     * Expands one base record into the list sent as message data. The template type is mapped to a
     * tax category. A zzs form with matching tctb_declare_entry rows yields the base record plus
     * three clones, fjsf yields only three clones, and fcs yields the base record plus one clone.
     * Each clone differs only in tax type, and updateData then refills amounts. A zzs form without
     * such rows falls through to the pre-delete check and then to a single-record list.
     */
    private static List<DeclareMQMessageData> doCheckData(DeclareMQMessageData data,List<DeclareMQMessageData> queryBeforeDeleteData) throws CloneNotSupportedException{
        String templatetype = data.getDeclareType();
        DynamicObjectCollection payrecord = getSjjeAndPayDate(data.getSbbid());
        // The first pay record's amount and pay date replace what transformData set; with no pay
        // records those earlier values stay. Which row comes first follows the query's return
        // order.
        if (payrecord.size() > 0) {
            data.setSjje(payrecord.get(0).getBigDecimal("sjje"));
            data.setPaydate(DateUtils.format(payrecord.get(0).getDate("paydate"), "yyyy-MM-dd HH:mm:ss"));
        }
        // Groups pay records by their taxtype string so updateData can look up the payment
        // belonging to each expanded record.
        Map<String, List<DynamicObject>> map = payrecord.stream().collect(Collectors.groupingBy(payRecord -> payRecord.getString("taxtype")));
        if ("zzs".equals(TemplateTypeConstant.getTypeByValue(templatetype))) {
            // sbbid must parse as a long here, otherwise the NumberFormatException ends this call
            // and the caller logs it.
            QFilter qFilter2 = new QFilter("sbbid", "=", Long.valueOf(data.getSbbid()));
            //查询tctb_declare_entry关联增值税城建教育费附加的枚举
            QFilter qFilter1 = new QFilter("ewblxh", "in", Arrays.asList("3", "4", "5"));
            if (QueryServiceHelper.exists("tctb_declare_entry", new QFilter[]{qFilter2, qFilter1})) {
                // The base record is kept first in the list, so the zzs result is four records,
                // the first with the form's own tax type.
                DeclareMQMessageData data2 = data.clone();
                data2.setTaxType("6");
                DeclareMQMessageData data3 = data.clone();
                data3.setTaxType("19");
                DeclareMQMessageData data4 = data.clone();
                data4.setTaxType("20");
                List<DeclareMQMessageData> datas = Arrays.asList(data, data2, data3, data4);
                updateData(datas, map);
                return datas;
            }
        } else if ("fjsf".equals(TemplateTypeConstant.getTypeByValue(templatetype))) {
            // The base record is not included for fjsf, so only the three overridden tax types are
            // sent.
            DeclareMQMessageData data2 = data.clone();
            data2.setTaxType("6");
            DeclareMQMessageData data3 = data.clone();
            data3.setTaxType("19");
            DeclareMQMessageData data4 = data.clone();
            data4.setTaxType("20");
            List<DeclareMQMessageData> datas = Arrays.asList(data2, data3, data4);
            updateData(datas, map);
            return datas;
        } else if ("fcs".equals(TemplateTypeConstant.getTypeByValue(templatetype))) {
            // Two records result: the form's own tax type and tax type 9.
            DeclareMQMessageData data2 = data.clone();
            data2.setTaxType("9");
            List<DeclareMQMessageData> datas = Arrays.asList(data, data2);
            updateData(datas, map);
            return datas;
        }
        // This compares the raw template type, not its mapped category, and needs a non-empty
        // pre-delete list; an empty or null list falls to the single-record result.
        if(EmptyCheckUtils.isNotEmpty(queryBeforeDeleteData) && ("ccxws".equals(templatetype) || "qtsf_tysbb".equals(templatetype) || "qtsf_fsstysbb".equals(templatetype))){
            List<DeclareMQMessageData> entrys = new ArrayList<>();
            // One record per pre-delete entry, copying that entry's tax type and period onto a
            // clone. Amount and pay date stay as set from the first pay record, since updateData
            // is not called on this path.
            for(DeclareMQMessageData datar:queryBeforeDeleteData){
                DeclareMQMessageData deleteData = data.clone();
                deleteData.setTaxType(datar.getTaxType());
                deleteData.setSkssqq(datar.getSkssqq());
                deleteData.setSkssqz(datar.getSkssqz());
                entrys.add(deleteData);
            }
            return entrys;
        }
        // Default for every other template type: the base record alone.
        return Collections.singletonList(data);
    }

    /**
     * Caller-supplied values replace amount, pay date and tax type, with the tax type converted to
     * a base tax id first. A null data still yields a one-element list holding null.
     */
    private static List<DeclareMQMessageData> doCheckData(DeclareMQMessageData data, BigDecimal sjje, Date paydate, String taxtype) throws CloneNotSupportedException {
        if (data != null) {
            data.setSjje(sjje);
            data.setPaydate(DateUtils.format(paydate));
            data.setTaxType(getBaseTaxTypeIdByTaxtype(taxtype));
        }
        return Collections.singletonList(data);
    }
    /**
     *
     * @param nsrxxObj 申报表
     * @param zbList 申报表
     * @param type      消息主题
     */
    public static void sendTcretMQ(DynamicObject nsrxxObj, DynamicObject[] zbList, String type, String operation, String entityName) {
        try {
            // The period is widened to whole months, from the first day of the skssqq month to the
            // last day of the skssqz month; the rest follows the sendMQ pipeline.
            Date startdate = DateUtils.getFirstDateOfMonth(nsrxxObj.getDate("skssqq"));
            Date enddate = DateUtils.getLastDateOfMonth(nsrxxObj.getDate("skssqz"));
            DeclareMQMessage message = transformMessage(nsrxxObj, startdate, enddate, type, operation);
            DeclareMQMessageData data = transformData(nsrxxObj, startdate, enddate);
            message.setData(doCheckData(data,null));
            sendDeclareMQ(message);
            sendTaxableListMQByMessage(nsrxxObj,type,operation,message);
        } catch (Exception e) {
            logger.error("DeclareMQSender send error:{}", e.getMessage());
        }
    }

    private static String doGetBaseTaxTypeId(String taxTypeNumber) {
        // The FJSF base code short-circuits to "2" without a query. Every other number is looked
        // up in bd_taxcategory, and null comes back when no category has that number.
        if (DeclareTaxType.FJSF.getBaseTaxCode().equals(taxTypeNumber)) {
            return "2";
        }
        DynamicObject obj = QueryServiceHelper.queryOne("bd_taxcategory", "id", new QFilter[]{new QFilter("number", "=", taxTypeNumber)});
        return obj == null ? null : obj.getString("id");
    }

    private static String getBaseTaxTypeIdByTaxtype(String taxtype) {
        // Same FJSF shortcut as doGetBaseTaxTypeId, but other tax types are resolved through
        // PayRecordTaxtypeEnum rather than a database query.
        if (DeclareTaxType.FJSF.getBaseTaxCode().equals(taxtype)) {
            return "2";
        }
        return PayRecordTaxtypeEnum.getBaseTaxIdByTaxtype(taxtype);

    }

    private static DeclareMQMessage transformMessage(DynamicObject entity, Date startdate, Date enddate, String type, String operation) {
        DeclareMQMessage message = new DeclareMQMessage();
        String entityType;
        // Forms of entity tpo_declare_main_tsc carry their template as a reference, whose number
        // becomes the type; other forms store it directly in the type field. A missing reference
        // throws here, and the caller catches it.
        if (entity.getDataEntityType().getName().equals("tpo_declare_main_tsc")) {
            DynamicObject templatetype = (DynamicObject) entity.get("templatetype");
            entityType = templatetype.getString("number");
        } else {
            entityType = entity.getString("type");
        }
        // tax holds the mapped category while declareType keeps the raw template type, which
        // doCheckData reads back from the payload.
        message.setTax(TemplateTypeConstant.getTypeByValue(entityType));
        message.setTopic(type);
        // The operation string is turned into an event through DeclareMQEvent.match.
        message.setEvent(DeclareMQEvent.match(operation));
        message.setSbbid(entity.getString("id"));
        message.setOrg(doAdaptDynamic(entity, "org"));
        message.setSkssqq(DateUtils.format(startdate));
        message.setSkssqz(DateUtils.format(enddate));
        message.setDeclareType(entityType);
        message.setBillno(entity.getString("billno"));
        message.setDeclarestatus(entity.getString("declarestatus"));
        message.setPaystatus(entity.getString("paystatus"));
        message.setTaxauthority(doAdaptDynamic(entity, "taxauthority"));
        return message;
    }

    /**
     * 抄报数据拼装
     * @param entity
     * @param skssqq
     * @param skssqz
     * @param tableType
     * @return
     */
    private static DeclareMQMessageData transformData(DynamicObject entity, Date skssqq, Date skssqz, String tableType) {
        // Builds the usual payload, then lets the explicit table type win over the one derived
        // from the template type.
        DeclareMQMessageData data = transformData(entity, skssqq, skssqz);
        data.setTableType(tableType);
        return data;
    }

    /**
     * 申报数据拼装
     * @param entity
     * @param startdate
     * @param enddate
     * @return
     */
    private static DeclareMQMessageData transformData(DynamicObject entity, Date startdate, Date enddate) {
        DeclareMQMessageData data = new DeclareMQMessageData();
        String entityType;
        // Same template-type resolution as transformMessage, so header and payload agree on
        // declareType.
        if (entity.getDataEntityType().getName().equals("tpo_declare_main_tsc")) {
            DynamicObject templatetype = (DynamicObject) entity.get("templatetype");
            entityType = templatetype.getString("number");
        } else {
            entityType = entity.getString("type");
        }
        data.setBusinessSource("0");
        data.setDeclareType(entityType);
        // Table type is set only when the template type has a mapping; otherwise it stays unset
        // unless the four-argument overload supplies it.
        if(TableTypeMapTemplateTypeEnum.getEnumByTemplateType(entityType) != null){
            data.setTableType(TableTypeMapTemplateTypeEnum.getEnumByTemplateType(entityType).getTableType());
        }
        // Tax type is resolved in three steps: template type to tax category, category to a base
        // tax code, and code to a bd_taxcategory id (or "2" for FJSF).
        data.setTaxType(doGetBaseTaxTypeId(DeclareTaxType.nssbMatchBase(TemplateTypeConstant.getTypeByValue(entityType))));
        data.setDataType(entity.getString("datatype"));
        data.setSbbid(entity.getString("id"));
        data.setBillNo(entity.getString("billno"));
        data.setBillStatus(entity.getString("billstatus"));
        data.setOrg(doAdaptDynamic(entity, "org"));
        // skssqq and skssqz carry the period passed in, possibly month-aligned, while startDate
        // and endDate keep the form's own dates.
        data.setSkssqq(DateUtils.format(startdate));
        data.setSkssqz(DateUtils.format(enddate));
        data.setStartDate(DateUtils.format(entity.getDate("skssqq")));
        data.setEndDate(DateUtils.format(entity.getDate("skssqz")));
        // Each optional property is read only if the entity type declares it. Absent ones default
        // to an empty string or zero, so forms without payment fields still build.
        data.setSerialno(entity.getDynamicObjectType().getProperty("serialno") == null ? "" : entity.getString("serialno"));
        data.setSjje(entity.getDynamicObjectType().getProperty("sjje") == null ? BigDecimal.ZERO : entity.getBigDecimal("sjje"));
        data.setPaydate(entity.getDynamicObjectType().getProperty("paydate") == null ? "" : DateUtils.format(entity.getDate("paydate"), "yyyy-MM-dd HH:mm:ss"));
        // This must run after the tax type is set, because the entity name is looked up from it.
        data.setEntityName(transformEntityName(data.getTaxType(),data.getDeclareType()));
        return data;
    }

    private static String transformEntityName(String taxType, String type) {
        // Only ccxws passes its template type as the second lookup key; every other type looks up
        // by tax type with an empty key.
        if ("ccxws".equals(type)) {
            return TjsjbMetadataidEnum.getMetaDataidByType(taxType, type);
        } else {
            return TjsjbMetadataidEnum.getMetaDataidByType(taxType, "");
        }
    }

    private static Long doAdaptDynamic(DynamicObject entity, String key) {
        // Accepts a reference, a numeric string or a Long and returns the id as a Long; for
        // example "1001" becomes 1001L. Any other value, including null, gives null, and a
        // non-numeric string throws NumberFormatException.
        Object value = entity.get(key);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        } else if (value instanceof String) {
            return Long.valueOf((String) value);
        } else if (value instanceof Long) {
            return (Long) value;
        } else {
            return null;
        }
    }
    /**
     * 查询抄报数据
     *
     * @param data
     * @param templatetype
     */
    private static DynamicObjectCollection queryDeclareData(DeclareMQMessageData data, String templatetype) {
        //抄报数据
        boolean isPractical = "ccxws".equals(templatetype);
        //附加抄报数据
        boolean prefecture = "qtsf_tysbb".equals(templatetype) || "qtsf_fsstysbb".equals(templatetype);
        // ccxws reads the form's tcret_ccxws_zb_hb rows, while qtsf_tysbb and qtsf_fsstysbb read
        // totf_sjfzsf_dtb rows. In both cases the date columns are aliased to skssqq and skssqz,
        // and taxtype is rewritten to a base tax id where a mapping exists.
        if (isPractical) {
            //构造实体过滤条件
            QFilter qfilter = new QFilter("sbbid", "=", data.getSbbid());
            DynamicObjectCollection tcretCcxwsZbTds = QueryServiceHelper.query("tcret_ccxws_zb_hb",
                    "taxtype,sm,startdate as skssqq,enddate as skssqz",
                    new QFilter[]{qfilter});
            // Maps each local tax name to its base tax id, skipping tax types missing either; on
            // duplicate names the first one wins.
            Map<String, Long> taxtypeMap = Arrays.stream(DeclareTaxType.values()).filter(e -> e.getLocalTaxName() != null && e.getBaseTaxId() != null).collect(Collectors.toMap(e -> e.getLocalTaxName(), e -> e.getBaseTaxId(), (x, y) -> x));
            for (DynamicObject tcvatNsrxx : tcretCcxwsZbTds) {
                // Rows whose taxtype has no local-name match keep their original value.
                if (tcvatNsrxx.getString("taxtype") != null) {
                    Object taxcatetory = taxtypeMap.get(tcvatNsrxx.getString("taxtype"));
                    if (taxcatetory != null) {
                        tcvatNsrxx.set("taxtype", taxcatetory.toString());
                    }
                }
            }
            return tcretCcxwsZbTds;
        } else if (prefecture) {
            // Here the form id is parsed to a long, so a non-numeric sbbid throws.
            QFilter qfilter = new QFilter("sbbid", "=", Long.parseLong(data.getSbbid()));
            // zspm is aliased to taxtype so both branches return rows with the same column names.
            DynamicObjectCollection tcvat_nsrxx = QueryServiceHelper.query("totf_sjfzsf_dtb", "startdate as skssqq,enddate as skssqz,zspm as taxtype", new QFilter[]{qfilter});
            Map<String, Long> taxtypeMap = Arrays.stream(DeclareTaxType.values()).filter(e -> e.getLocalTaxName() != null && e.getBaseTaxId() != null).collect(Collectors.toMap(e -> e.getLocalTaxName(), e -> e.getBaseTaxId(), (x, y) -> x));
            for (DynamicObject tcvatNsrxx : tcvat_nsrxx) {
                Object taxcatetory = taxtypeMap.get(tcvatNsrxx.getString("taxtype"));
                if (taxcatetory != null) {
                    tcvatNsrxx.set("taxtype", taxcatetory.toString());
                }
            }
            return tcvat_nsrxx;
        } else {
            // Other template types have no such rows and get an empty collection.
            return new DynamicObjectCollection();
        }
    }
    private static DynamicObjectCollection getSjjeAndPayDate(String sbbid) {
        // All pay records of the form are returned; this file reads only their sjje, paydate and
        // taxtype.
        DynamicObjectCollection obj = QueryServiceHelper.query("bdtaxr_pay_record", "id,skssqq,skssqz,paydate,sjje,taxtype,entryentity.taxitem,entryentity.yjjemx,entryentity.sjjemx",
                new QFilter[]{new QFilter("sbbid", "=", sbbid)});
        return obj;
    }
    /**
     * Refills amount and pay date on every record from the pay-record group keyed by the record's
     * tax type mapped through DeclareTaxType.nssbMatchCode, using that group's first row. When the
     * code is null or has no group, the amount becomes zero and the pay date empty, overriding
     * what doCheckData copied from the first pay record.
     */
    private static void updateData(List<DeclareMQMessageData> datas, Map<String, List<DynamicObject>> map) {
        for (DeclareMQMessageData data : datas) {
            if (DeclareTaxType.nssbMatchCode(data.getTaxType()) != null && map.get(DeclareTaxType.nssbMatchCode(data.getTaxType())) != null) {
                data.setSjje(map.get(DeclareTaxType.nssbMatchCode(data.getTaxType())).get(0).getBigDecimal("sjje"));
                data.setPaydate(DateUtils.format(map.get(DeclareTaxType.nssbMatchCode(data.getTaxType())).get(0).getDate("paydate"), "yyyy-MM-dd HH:mm:ss"));
            } else {
                data.setSjje(BigDecimal.ZERO);
                data.setPaydate("");
            }
        }
    }
}
