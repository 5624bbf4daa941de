/*
 * Serializable base payload that OverSeaDraftMQMessageData extends. It carries a bill's identity
 * and status, Long references for organization, taxation system, tax area group and tax type, and
 * the skssqq and skssqz dates. It is a plain bean, and nothing checks that skssqq is not after
 * skssqz or that any field is set.
 */
package kd.taxc.bdtaxr.common.mq.oversea;

import java.io.Serializable;
import java.util.Date;

/**
 * 海外底稿及退抵税消息数据的公共部分
 */
public class OverSeaMQMessageCommonData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * References are boxed Longs, so an unset value is null rather than 0, and callers must check
     * before unboxing.
     */
    private Long id;
    private String billNo;
    private String billStatus;
    private Long org;
    /**
     * 税收制度
     */
    private Long taxationsys;
    /**
     * 税区组
     */
    private Long taxareagroup;
    /**
     * 税种
     */
    private Long taxType;
    /**
     * The Date references are stored and returned as they are, so a caller that mutates a returned
     * Date changes the value held by this object.
     */
    private Date skssqq;
    private Date skssqz;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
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

    public Long getTaxType() {
        return taxType;
    }

    public void setTaxType(Long taxType) {
        this.taxType = taxType;
    }

    public Date getSkssqq() {
        return skssqq;
    }

    public void setSkssqq(Date skssqq) {
        this.skssqq = skssqq;
    }

    public Date getSkssqz() {
        return skssqz;
    }

    public void setSkssqz(Date skssqz) {
        this.skssqz = skssqz;
    }
}
