/*
 * Turns declare records and an operation key into queue messages and sends them as one batch. Each
 * record is routed by its entity type, draft purpose and template type to one or more builder
 * methods, which append wrapped messages to a shared list. Each builder method catches its own
 * errors, so a failing record is logged and skipped while the others go on. The batch goes out
 * only after the loop ends, and any error from the whole run is logged and never thrown to the
 * caller.
 */
package kd.taxc.bdtaxr.common.mq;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.constant.TemplateTypeConstant;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.mq.accrual.AccrualMQMessage;
import kd.taxc.bdtaxr.common.mq.draft.DraftMQMessage;
import kd.taxc.bdtaxr.common.mq.messagebuilder.DeclareMQMessageBuilder;
import kd.taxc.bdtaxr.common.mq.messagebuilder.DeclareMQMessageBuilderFactory;
import kd.taxc.bdtaxr.common.mq.messagebuilder.ExtendedMQMessage;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;

public class MultiDeclareMQSender extends MQSender {
    private static final Log logger = LogFactory.getLog(MultiDeclareMQSender.class);
    /**
     * Maps lowercase operation keys to DeclareMQEvent names; it is filled once in the static block
     * and only read afterwards.
     */
    private static final Map<String, String> operateEvent;

    static {
        operateEvent = new HashMap<>(10);
        operateEvent.put("delete", DeclareMQEvent.DELETE.name());
        operateEvent.put("save", DeclareMQEvent.SAVE.name());
        operateEvent.put("submit", DeclareMQEvent.SUBMIT.name());
        operateEvent.put("unsubmit", DeclareMQEvent.UNSUBMIT.name());
        operateEvent.put("audit", DeclareMQEvent.AUDIT.name());
        operateEvent.put("unaudit", DeclareMQEvent.UNAUDIT.name());
        operateEvent.put("pay", DeclareMQEvent.PAY.name());
        operateEvent.put("cancelpay", DeclareMQEvent.CANCELPAY.name());
        operateEvent.put("apply", DeclareMQEvent.APPLY.name());
        operateEvent.put("cancelapply", DeclareMQEvent.CANCELAPPLY.name());
    }

    /**
     * Passes null params, so every message is built with null per-declare parameters.
     */
    public static void sendMQ(DynamicObject[] declares, String operateKey) {
        sendMQ(declares, operateKey, null);
    }

    /**
     * params is keyed by declare id; each inner map is handed unchanged to the builder for that
     * declare.
     */
    public static void sendMQ(DynamicObject[] declares, String operateKey, Map<Long, Map<String, Object>> params) {
        try {
            if (EmptyCheckUtils.isEmpty(declares)) {
                return;
            }
            // A key outside the ten mapped ones leaves event null, and that null is passed on to
            // every builder.
            String event = operateEvent.get(operateKey);
            List<ExtendedMQMessage> extendedMQMessages = new ArrayList<>(10);
            for (DynamicObject declare : declares) {
                Map<String, Object> declareParams = null;
                if (EmptyCheckUtils.isNotEmpty(params)) {
                    // A declare whose id is absent from params gets null here, the same as when
                    // params is null or empty.
                    declareParams = params.get(declare.getLong("id"));
                }

                String templateType = declare.getString("templatetype.number");
                // Records of the TSD001 main table get one message, chosen below; every other
                // entity type gets up to two.
                if (MultiTableEnum.TSD001.getDeclareMainTable().equals(declare.getDynamicObjectType().getName())) {
                    String draftpurpose = declare.getString("draftpurpose");
                    // A "sjjt" draft purpose sends only an accrual message, and continue skips the
                    // template-type routing below.
                    if ("sjjt".equals(draftpurpose)) {
                        addTamAccrualMQMessage(extendedMQMessages, declare, DeclareMQType.DRAFT.name(), event, declareParams);
                        continue;
                    }
                    String taxType = TemplateTypeConstant.getTypeByValue(templateType);
                    // Overseas template types go to the declare queue with the DECLARE topic;
                    // every other TSD001 type goes to the draft queue with the DRAFT topic.
                    if ("Overseas".equals(taxType)) {
                        addTamDeclareMQMessage(extendedMQMessages, declare, DeclareMQType.DECLARE.name(), event, declareParams);
                    } else {
                        addTamDraftMQMessage(extendedMQMessages, declare, DeclareMQType.DRAFT.name(), event, declareParams);
                    }
                } else {
                    // For example, a record of another entity with template type "dkdj" yields two
                    // messages, one for the taxable list queue and one for the statistics queue.
                    addTamDeclareMQMessage(extendedMQMessages, declare, DeclareMQType.DECLARE.name(), event, declareParams);
                    addTcretDeclareMQMessage(extendedMQMessages, declare, DeclareMQType.DECLARE.name(), event, declareParams);
                }
            }
            // When every builder failed or was skipped, nothing is sent at all.
            if (EmptyCheckUtils.isNotEmpty(extendedMQMessages)) {
                MQSender.send(extendedMQMessages);
            }
        } catch (Exception e) {
            // The error is only logged, so the operation that called this method carries on.
            logger.error("MultiDeclareMQSender sendMQ error:" + e.getMessage(), e);
        }
    }

    /**
     * Picks the builder by the record's template type number and queues the declare message for
     * the taxable list; on failure nothing is added.
     */
    private static void addTamDeclareMQMessage(List<ExtendedMQMessage> extendedMQMessages, DynamicObject entity,
                                               String topic, String event, Map<String, Object> params) {
        try {
            String type = entity.getString("templatetype.number");
            DeclareMQMessageBuilder messageBuilder = DeclareMQMessageBuilderFactory.getInstance(type);
            DeclareMQMessage message = messageBuilder.buildDeclareMQMessage(entity, topic, event, params);
            ExtendedMQMessage extendedMQMessage = new ExtendedMQMessage();
            extendedMQMessage.setMessage(message);
            extendedMQMessage.setQueue("taxc.common.declare.taxableList");
            extendedMQMessages.add(extendedMQMessage);
        } catch (Exception e) {
            logger.error("MultiDeclareMQSender addTamDeclareMQMessage error:" + e.getMessage(), e);
        }
    }

    private static void addTcretDeclareMQMessage(List<ExtendedMQMessage> extendedMQMessages, DynamicObject entity,
                                                 String topic, String event, Map<String, Object> params) {
        try {
            String type = entity.getString("templatetype.number");
            // Only these two template types feed the statistics queue; any other type returns
            // without adding a message.
            List<String> supportTemplateTypes = Lists.newArrayList("dkdj", "kjqysds");
            if (!supportTemplateTypes.contains(type)) {
                return;
            }
            DeclareMQMessageBuilder messageBuilder = DeclareMQMessageBuilderFactory.getInstance(type);
            DeclareMQMessage message = messageBuilder.buildDeclareMQMessage(entity, topic, event, params);
            // Unlike the other builder methods, this one also attaches the builder's data payload
            // to the message.
            message.setData(messageBuilder.buildDeclareMQMessageData(entity, params));
            ExtendedMQMessage extendedMQMessage = new ExtendedMQMessage();
            extendedMQMessage.setMessage(message);
            extendedMQMessage.setQueue("taxc.common.declare.statistics");
            extendedMQMessages.add(extendedMQMessage);
        } catch (Exception e) {
            logger.error("MultiDeclareMQSender addTcretDeclareMQMessage error:" + e.getMessage(), e);
        }
    }

    /**
     * Same steps as the declare builder, but builds a DraftMQMessage for the draft taxable list
     * queue.
     */
    private static void addTamDraftMQMessage(List<ExtendedMQMessage> extendedMQMessages, DynamicObject entity,
                                             String topic, String event, Map<String, Object> params) {
        try {
            String type = entity.getString("templatetype.number");
            DeclareMQMessageBuilder messageBuilder = DeclareMQMessageBuilderFactory.getInstance(type);
            DraftMQMessage message = messageBuilder.buildDraftMQMessage(entity, topic, event, params);
            ExtendedMQMessage extendedMQMessage = new ExtendedMQMessage();
            extendedMQMessage.setMessage(message);
            extendedMQMessage.setQueue("taxc.common.draft.taxableList");
            extendedMQMessages.add(extendedMQMessage);
        } catch (Exception e) {
            logger.error("MultiDeclareMQSender addTamDraftMQMessage error:" + e.getMessage(), e);
        }
    }

    /**
     * Builds an AccrualMQMessage for the accrual list queue, the same queue AccrualMQSender uses.
     */
    private static void addTamAccrualMQMessage(List<ExtendedMQMessage> extendedMQMessages, DynamicObject entity,
                                               String topic, String event, Map<String, Object> params) {
        try {
            String type = entity.getString("templatetype.number");
            DeclareMQMessageBuilder messageBuilder = DeclareMQMessageBuilderFactory.getInstance(type);
            AccrualMQMessage message = messageBuilder.buildAccrualMQMessage(entity, topic, event, params);
            ExtendedMQMessage extendedMQMessage = new ExtendedMQMessage();
            extendedMQMessage.setMessage(message);
            extendedMQMessage.setQueue("taxc.common.accrual.accrualList");
            extendedMQMessages.add(extendedMQMessage);
        } catch (Exception e) {
            logger.error("MultiDeclareMQSender addTamAccrualMQMessage error:" + e.getMessage(), e);
        }
    }
}
