/*
 * Carries one accrual message: the organization, tax system, tax area group and tax type ids, the
 * account set type, the tax period start and end, and the template type. AccrualMQSender fills it
 * from a declare record and serializes it to JSON, and MultiDeclareMQSender gets one from a
 * builder.
 */
package kd.taxc.bdtaxr.common.mq.accrual;

import java.io.Serializable;
import java.util.Date;

import kd.taxc.bdtaxr.common.mq.MQMessage;

public class AccrualMQMessage extends MQMessage implements Serializable {
    /**
     * A fixed serialVersionUID keeps the serial form stable when fields are added.
     */
    private static final long serialVersionUID = -5729703460917210041L;

    /**
     * Each id field holds the id of the related object, read from the record's "org.id",
     * "taxsystem.id", "taxareagroup.id" and "taxtype.id" by AccrualMQSender.
     */
    private Long orgid;

    private Long taxsystem;

    private Long taxareagroup;

    private Long taxtype;

    private String accountsettype;
    /**
     * 增值税申报：所属期起
     */
    private Date skssqq;

    /**
     * 增值税申报：所属期止
     */
    private Date skssqz;

    /**
     * AccrualMQSender reads this from the tpo_declare_main_tsd row that has the record's id, so it
     * stays null when no such row exists.
     */
    private String templatetype;

    public String getTemplatetype() {
        return templatetype;
    }

    public void setTemplatetype(String templatetype) {
        this.templatetype = templatetype;
    }

    public Long getOrgid() {
        return orgid;
    }

    public void setOrgid(Long orgid) {
        this.orgid = orgid;
    }

    public Long getTaxsystem() {
        return taxsystem;
    }

    public void setTaxsystem(Long taxsystem) {
        this.taxsystem = taxsystem;
    }

    public Long getTaxareagroup() {
        return taxareagroup;
    }

    public void setTaxareagroup(Long taxareagroup) {
        this.taxareagroup = taxareagroup;
    }

    public Long getTaxtype() {
        return taxtype;
    }

    public void setTaxtype(Long taxtype) {
        this.taxtype = taxtype;
    }

    public String getAccountsettype() {
        return accountsettype;
    }

    public void setAccountsettype(String accountsettype) {
        this.accountsettype = accountsettype;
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
