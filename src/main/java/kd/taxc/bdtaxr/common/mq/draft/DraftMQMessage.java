/*
 * Holds the payload of a draft message, which is serialized to JSON and published to the draft
 * queue. DraftMQSender.transformMessage fills it from a draft entity, and
 * DefaultDeclareMQMessageBuilder.buildDraftMQMessage fills it from a declaration entity. Only the
 * builder path sets taxationsys and taxareagroup, so messages from DraftMQSender carry null there.
 * The tax period fields skssqq/skssqz are stored as already formatted date strings, not Date
 * values, which keeps them in the same form in both paths. The type has no behaviour of its own:
 * every member is a plain field with getter and setter, plus what MQMessage contributes.
 */
package kd.taxc.bdtaxr.common.mq.draft;

import java.io.Serializable;

import kd.taxc.bdtaxr.common.mq.MQMessage;

/**
 * 草稿消息
 *
 */

public class DraftMQMessage extends MQMessage implements Serializable {
    /**
     * Pins the Java serialization identity, so instances serialized before a field change can
     * still be read; changing it breaks reading of previously serialized instances.
     */
    private static final long serialVersionUID = -4966688941939168879L;
    /*
     * 税费种分类
     */
    private String tax;
    /*
     * 主题，投递消息的主题
     */
    private String topic;

    /*
     * 事件
     * @see kd.taxc.bdtaxr.common.mq.DeclareMQEvent
     */
    private String event;

    /*
     * 纳税主体
     */
    private Long org;
    /*
     * 税款所属期起
     */
    private String skssqq;

    /*
     * 税款所属期止
     */
    private String skssqz;

    /*
     * 单据模板分类
     */
    private String templatetype;
    /*
     * 单据类型
     */
    private String type;
    /*
     * 草稿单据类型
     */
    private String drafttype;
    /*
     * 草稿用途类型
     */
    private String draftPurpose;
    /*
     * 草稿单据状态
     */
    private String billstatus;
    /*
     * 单据编号
     */
    private String billno;
    /*
     * 税务系统
     */
    private Long taxationsys;
    /*
     * 行政辖区
     */
    private Long taxareagroup;

    /**
     * Sets only the taxpayer org and the formatted period bounds; every other field stays null
     * until its setter is called.
     */
    public DraftMQMessage(Long org, String skssqq, String skssqz) {
        this.org = org;
        this.skssqq = skssqq;
        this.skssqz = skssqz;
    }

    /**
     * Used by both producers, which then fill fields one by one through the setters.
     */
    public DraftMQMessage() {
    }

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

    public String getTemplatetype() {
        return templatetype;
    }

    public void setTemplatetype(String templatetype) {
        this.templatetype = templatetype;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDrafttype() {
        return drafttype;
    }

    public void setDrafttype(String drafttype) {
        this.drafttype = drafttype;
    }

    public String getDraftPurpose() {
        return draftPurpose;
    }

    public void setDraftPurpose(String draftPurpose) {
        this.draftPurpose = draftPurpose;
    }

    public String getBillstatus() {
        return billstatus;
    }

    public void setBillstatus(String billstatus) {
        this.billstatus = billstatus;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    /**
     * Filled from the declaration's "taxsystem" reference by the builder only; null in messages
     * produced by DraftMQSender.
     */
    public Long getTaxationsys() {
        return taxationsys;
    }

    public void setTaxationsys(Long taxationsys) {
        this.taxationsys = taxationsys;
    }

    /**
     * Filled from the declaration's "taxareagroup" reference by the builder only; null in messages
     * produced by DraftMQSender.
     */
    public Long getTaxareagroup() {
        return taxareagroup;
    }

    public void setTaxareagroup(Long taxareagroup) {
        this.taxareagroup = taxareagroup;
    }
}
