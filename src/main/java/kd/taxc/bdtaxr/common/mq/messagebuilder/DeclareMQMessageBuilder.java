/*
 * Describes the builders that turn one declaration DynamicObject into the payloads for the
 * declaration, draft and accrual queues. DeclareMQMessageBuilderFactory picks the implementation
 * by type.
 */
package kd.taxc.bdtaxr.common.mq.messagebuilder;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.mq.DeclareMQMessage;
import kd.taxc.bdtaxr.common.mq.DeclareMQMessageData;
import kd.taxc.bdtaxr.common.mq.accrual.AccrualMQMessage;
import kd.taxc.bdtaxr.common.mq.draft.DraftMQMessage;

/**
 * 申报MQ消息构建
 *
 */

public interface DeclareMQMessageBuilder {

    /**
     * topic and event are copied into the message, and params can override values read from the
     * declaration.
     */
    DeclareMQMessage buildDeclareMQMessage(DynamicObject declare, String topic, String event, Map<String, Object> params);

    /**
     * Returns the per-declaration data records that are published alongside the declaration
     * message.
     */
    List<DeclareMQMessageData> buildDeclareMQMessageData(DynamicObject declare, Map<String, Object> params);
    
    /**
     * 构建草稿消息
     */
    DraftMQMessage buildDraftMQMessage(DynamicObject declare, String topic, String event, Map<String, Object> params);

    /**
     * 构建应计信息表数据
     */
    AccrualMQMessage buildAccrualMQMessage(DynamicObject declare, String topic, String event, Map<String, Object> params);


}
