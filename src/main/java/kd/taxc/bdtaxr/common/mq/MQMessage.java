/*
 * Serializable base for MQ messages that carries only the messageId assigned when the message was
 * written to the local message table. Subclasses add the payload.
 */
package kd.taxc.bdtaxr.common.mq;

import java.io.Serializable;

/**
 * MQ消息基类：发送前写入本地消息表时分配的消息ID随消息一起发出
 */
public class MQMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 本地消息表 T_BDTAXR_LOCALMESSAGE 的 FID
     */
    private Long messageId;

    public Long getMessageId() {
        return messageId;
    }

    public void setMessageId(Long messageId) {
        this.messageId = messageId;
    }
}
