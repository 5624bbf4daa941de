/*
 * Builds a DraftMQMessage from each draft entity and sends it as JSON to the single queue
 * "taxc.common.draft.taxableList"; the caller's topic is carried inside the message body rather
 * than choosing the queue. Both public entry points lower-case the event first, then
 * transformMessage copies entity fields, derives the tax from the draft type and resolves the org
 * id. Any exception is logged and swallowed, so callers never see a send failure.
 */
package kd.taxc.bdtaxr.common.mq.draft;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.constant.TemplateTypeConstant;
import kd.taxc.bdtaxr.common.mq.DeclareMQEvent;
import kd.taxc.bdtaxr.common.mq.MQSender;
import kd.taxc.bdtaxr.common.taxdeclare.draft.DraftConstant;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * 草稿消息中间件发送
 *
 */

public class DraftMQSender extends MQSender {

    private static final Log logger = LogFactory.getLog(DraftMQSender.class);

    /**
     * Every message goes to this one fixed queue, whatever topic the caller passed.
     */
    private static void sendDraftMQ(DraftMQMessage message) {
        send("taxc.common.draft.taxableList", JsonUtil.toJson(message));
    }

    public static void sendMQ(DynamicObject entity, Date startdate, Date enddate, String topic, String event) {
        try {
            // A null event throws here and ends up only in the log.
            event = event.toLowerCase();
            DraftMQMessage message = transformMessage(entity, startdate, enddate, topic, event);
            DraftMQSender.sendDraftMQ(message);
        } catch (Exception e) {
            logger.error("DraftMQSender send error!", e);
        }
    }

    public static void sendMQ(List<DynamicObject> list, String topic, String event) {
        try {
            event = event.toLowerCase();
            // The try wraps the whole loop, so the first failing entity stops the remaining sends;
            // each message's period comes from that entity's own startdate and enddate.
            for (DynamicObject entity : list) {
                Date startdate = entity.getDate("startdate");
                Date enddate = entity.getDate("enddate");
                DraftMQMessage message = transformMessage(entity, startdate, enddate, topic, event);
                DraftMQSender.sendDraftMQ(message);
            }
        } catch (Exception e) {
            logger.error("DraftMQSender send error!", e);
        }
    }

    private static DraftMQMessage transformMessage(DynamicObject entity, Date startdate, Date enddate, String topic, String event) {
        DraftMQMessage message = new DraftMQMessage();
        message.setTopic(topic);
        message.setEvent(DeclareMQEvent.match(event));
        message.setOrg(doAdaptOrg(entity));
        message.setSkssqq(DateUtils.format(startdate));
        message.setSkssqz(DateUtils.format(enddate));
        message.setType(entity.getString("type"));
        message.setTemplatetype(entity.getString("templatetype"));
        message.setDrafttype(entity.getString("drafttype"));
        message.setDraftPurpose(entity.getString("draftpurpose"));
        message.setBillno(entity.getString("billno"));
        message.setBillstatus(entity.getString("billstatus"));
        // Must run after setDrafttype above, because it overwrites the draft type with the
        // resolved value.
        transformTax(entity.getString("drafttype"), entity.getString("templatetype"), message);
        return message;
    }

    private static String transformTax(String drafttype, String templatetype, DraftMQMessage message) {
        // An empty draft type is recovered from the template type before the tax is looked up.
        if (StringUtil.isEmpty(drafttype)) {
            drafttype = TemplateTypeConstant.getDraftTypeByDraftTemplateType(templatetype);
        }
        String tax = DraftConstant.getTaxByDraftType(drafttype);
        message.setTax(tax);
        message.setDrafttype(drafttype);
        return tax;
    }

    /**
     * Accepts the org as a loaded object (its id), a numeric string such as "1001" becoming 1001L,
     * or a Long; a non-numeric string throws NumberFormatException, which sendMQ logs.
     */
    private static Long doAdaptOrg(DynamicObject entity) {
        Object org = entity.get("org");
        if (org instanceof DynamicObject)
            return ((DynamicObject) org).getLong("id");
        if (org instanceof String)
            return Long.valueOf((String) org);
        if (org instanceof Long) {
            return (Long) org;
        }
        // Any other shape, including no org at all, leaves the message org null.
        return null;
    }
}
