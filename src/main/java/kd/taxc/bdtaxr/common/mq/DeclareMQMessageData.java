/*
 * Holds one item of a declaration message: source, types, org id, period strings, bill number and
 * status, tax item ids, an amount and date strings. It is a plain bean whose setters store values
 * unchecked, and it can be copied through clone. Every field is a String, Long or BigDecimal, all
 * immutable, so a clone shares no state that either copy can change in place.
 */
package kd.taxc.bdtaxr.common.mq;

import java.io.Serializable;
import java.math.BigDecimal;

public class DeclareMQMessageData implements Serializable, Cloneable {

    /**
     * Kept fixed so serialized payloads written earlier still deserialize after the class changes.
     */
    private static final long serialVersionUID = -1417224162171079229L;

    private String businessSource;

    private String declareType;

    private String tableType;

    private String taxType;

    private String dataType;

    /**
     * The org is an id only; the other identifiers in this class are strings.
     */
    private Long org;

    private String skssqq;

    private String skssqz;

    private String sbbid;

    private String zbid;

    private String billNo;

    private String billStatus;

    /**
     * Both tax item fields are Long ids, and the accessors below use their names as they stand.
     */
    private Long fcsTaxItems;

    private Long yhsTaxTtems;

    private String taxTtemsName;

    /**
     * BigDecimal keeps the decimal amount exact, with no binary floating-point rounding.
     */
    private BigDecimal sjje;

    /**
     * The dates are plain strings; nothing here parses them or checks their format, so any text is
     * accepted.
     */
    private String paydate;

    private String serialno;

    private String startDate;

    private String endDate;

    private String entityName;

    /**
     * super.clone makes a field-by-field shallow copy and does not throw, because the class
     * implements Cloneable, though the signature still declares the checked exception. The method
     * stays protected, so only this package and subclasses can call it. The covariant return type
     * spares callers a cast.
     */
    @Override
    protected DeclareMQMessageData clone() throws CloneNotSupportedException {
        return (DeclareMQMessageData) super.clone();
    }

    public String getBusinessSource() {
        return businessSource;
    }

    public void setBusinessSource(String businessSource) {
        this.businessSource = businessSource;
    }

    public String getDeclareType() {
        return declareType;
    }

    public void setDeclareType(String declareType) {
        this.declareType = declareType;
    }

    public String getTableType() {
        return tableType;
    }

    public void setTableType(String tableType) {
        this.tableType = tableType;
    }

    public String getTaxType() {
        return taxType;
    }

    public void setTaxType(String taxType) {
        this.taxType = taxType;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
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

    public String getSbbid() {
        return sbbid;
    }

    public void setSbbid(String sbbid) {
        this.sbbid = sbbid;
    }

    public String getZbid() {
        return zbid;
    }

    public void setZbid(String zbid) {
        this.zbid = zbid;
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

    public Long getFcsTaxItems() {
        return fcsTaxItems;
    }

    public void setFcsTaxItems(Long fcsTaxItems) {
        this.fcsTaxItems = fcsTaxItems;
    }

    public Long getYhsTaxTtems() {
        return yhsTaxTtems;
    }

    public void setYhsTaxTtems(Long yhsTaxTtems) {
        this.yhsTaxTtems = yhsTaxTtems;
    }

    public String getTaxTtemsName() {
        return taxTtemsName;
    }

    public void setTaxTtemsName(String taxTtemsName) {
        this.taxTtemsName = taxTtemsName;
    }

    public BigDecimal getSjje() {
        return sjje;
    }

    /**
     * Stored as given: a null amount is kept, and the scale passed in is preserved.
     */
    public void setSjje(BigDecimal sjje) {
        this.sjje = sjje;
    }

    public String getPaydate() {
        return paydate;
    }

    public void setPaydate(String paydate) {
        this.paydate = paydate;
    }

    public String getSerialno() {
        return serialno;
    }

    public void setSerialno(String serialno) {
        this.serialno = serialno;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getEntityName() {
        return entityName;
    }

    /**
     * Stored without checks, so an empty or null name is kept.
     */
    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }
}
