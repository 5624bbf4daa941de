/*
 * MQ message carrying the declared refund amounts of an organization for a period. It extends
 * MQMessage, so it also carries the local message-table messageId. Unlike the overseas payloads,
 * it keeps topic and event on the message itself, holds skssqq and skssqz as plain strings, and
 * holds the two amounts as BigDecimal.
 */
package kd.taxc.bdtaxr.common.mq.taxrefund;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.taxc.bdtaxr.common.mq.MQMessage;

/**
 * 存量退税实际申报金额消息
 */
public class TaxRefundMessage extends MQMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private String tax;
    /**
     * 消息主题，见 TaxRefundMQType
     */
    private String topic;
    /**
     * 事件，见 TaxRefundMQEvent
     */
    private String event;
    private Long org;
    /**
     * The period bounds are strings, so their format is whatever the sender writes; no date
     * parsing or ordering check is done here.
     */
    private String skssqq;
    private String skssqz;
    /**
     * 所属期增值税申报表类型
     */
    private String type;
    /**
     * 本期申请退还的存量留抵税额
     */
    private BigDecimal bqsqthclldtse;
    /**
     * 本期申请退还的增量留抵税额
     */
    private BigDecimal bqsqthzlldtse;

    public String getTax() {
        return tax;
    }

    public void setTax(String tax) {
        this.tax = tax;
    }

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

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public String getSkssqq() {
        return skssqq;
    }

    public void setSkssqq(String skssqq) {
        this.skssqq = skssqq;
    }

    public String getSkssqz() {
        return skssqz;
    }

    public void setSkssqz(String skssqz) {
        this.skssqz = skssqz;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * BigDecimal keeps the amounts exact, at the scale the setter receives. Null means the amount
     * was not provided, which is not the same as zero.
     */
    public BigDecimal getBqsqthclldtse() {
        return bqsqthclldtse;
    }

    public void setBqsqthclldtse(BigDecimal bqsqthclldtse) {
        this.bqsqthclldtse = bqsqthclldtse;
    }

    public BigDecimal getBqsqthzlldtse() {
        return bqsqthzlldtse;
    }

    public void setBqsqthzlldtse(BigDecimal bqsqthzlldtse) {
        this.bqsqthzlldtse = bqsqthzlldtse;
    }
}
