/*
 * Pairs an MQMessage with the name of the queue it goes to, as a plain serializable holder with no
 * checks. Both fields stay null until their setters are called.
 */
package kd.taxc.bdtaxr.common.mq.messagebuilder;

import java.io.Serializable;

import kd.taxc.bdtaxr.common.mq.MQMessage;

/**
 * 待发送的MQ消息及其目标队列
 */
public class ExtendedMQMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private String queue;

    private MQMessage message;

    public String getQueue() {
        return queue;
    }

    public void setQueue(String queue) {
        this.queue = queue;
    }

    public MQMessage getMessage() {
        return message;
    }

    public void setMessage(MQMessage message) {
        this.message = message;
    }
}
