/*
 * Carries one declaration event as a serializable message. It holds header values such as the tax,
 * topic, event name, org id and period strings, plus a list of per-item DeclareMQMessageData
 * payloads. It holds state only: every accessor reads or writes its field directly with no checks,
 * so nulls are kept as given.
 */
package kd.taxc.bdtaxr.common.mq;

import java.io.Serializable;
import java.util.List;

public class DeclareMQMessage extends MQMessage implements Serializable {

    /**
     * Kept fixed so serialized instances stay readable after the class changes; changing it breaks
     * deserialization of messages written with the old value.
     */
    private static final long serialVersionUID = 3113911181946980758L;

    private String tax;

    private String topic;

    /**
     * Plain text with no check against DeclareMQEvent; DeclareMQEvent.match can turn free text
     * into one of its names.
     */
    private String event;

    /**
     * Org, tax authority, taxation system and tax area group are held as Long ids, not as loaded
     * objects.
     */
    private Long org;

    private String sbbid;

    private String skssqq;

    private String skssqz;

    private String declareType;

    private String billno;

    private String declarestatus;

    private String paystatus;

    private Long taxauthority;

    private Long taxationsys;

    private Long taxareagroup;

    /**
     * Each element must itself be serializable for the whole message to serialize, and
     * DeclareMQMessageData is.
     */
    private List<DeclareMQMessageData> data;

    public Long getTaxauthority() {
        return taxauthority;
    }

    public void setTaxauthority(Long taxauthority) {
        this.taxauthority = taxauthority;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public String getDeclarestatus() {
        return declarestatus;
    }

    public void setDeclarestatus(String declarestatus) {
        this.declarestatus = declarestatus;
    }

    public String getPaystatus() {
        return paystatus;
    }

    public void setPaystatus(String paystatus) {
        this.paystatus = paystatus;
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

    public String getSbbid() {
        return sbbid;
    }

    public void setSbbid(String sbbid) {
        this.sbbid = sbbid;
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

    public String getDeclareType() {
        return declareType;
    }

    public void setDeclareType(String declareType) {
        this.declareType = declareType;
    }

    public List<DeclareMQMessageData> getData() {
        return data;
    }

    /**
     * The list reference is stored as passed, so later changes to the caller's list show up in
     * this message.
     */
    public void setData(List<DeclareMQMessageData> data) {
        this.data = data;
    }

    public Long getTaxationsys() {
        return taxationsys;
    }

    public void setTaxationsys(Long taxationsys) {
        this.taxationsys = taxationsys;
    }

    public Long getTaxareagroup() {
        return taxareagroup;
    }

    public void setTaxareagroup(Long taxareagroup) {
        this.taxareagroup = taxareagroup;
    }
}
