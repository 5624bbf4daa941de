/*
 * Serializable holder for the topic and event strings of overseas messages. It does not extend
 * MQMessage, so it carries no messageId.
 */
package kd.taxc.bdtaxr.common.mq.oversea;

import java.io.Serializable;

/**
 * 海外消息公共部分：消息主题（下游业务场景，见 MessageSceneType）与事件
 */
public class MQCommonMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private String topic;

    private String event;

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }
}
