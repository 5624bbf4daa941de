/*
 * Holds one pay/refund row of an OverSeaPayRefundMQMessage. It adds currency, business source,
 * amount, data type, pay/refund status and entity name to the shared common row fields.
 */
package kd.taxc.bdtaxr.common.mq.oversea;

import java.io.Serializable;
import java.math.BigDecimal;

public class OverSeaPayRefundMQMessageData extends OverSeaMQMessageCommonData implements Serializable {
	
	private static final long serialVersionUID = -8009378461619769905L;
	/**
	 * buildPayRefundMQMessageData does not set this, so it stays null in those rows.
	 */
	private Long currency;
	/**
	 * 业务来源：2计提，4纳税申报，5退抵税
	 */
	private String businessSource;
	/**
	 * 税种类型
	 */
	private String taxestype;
	/**
	 * Copied unchanged from the record's amount field.
	 */
	private BigDecimal amount;
	/*
	 * 1000.历史数据补录 999.手工
	 */
	private String dataType;
	/**
	 * 缴退状态
	 */
	private String payfedundStatus;
	
	/**
	 * Set to the source record's entity type name.
	 */
	private String entityName;
	
	public Long getCurrency() {
		return currency;
	}
	public void setCurrency(Long currency) {
		this.currency = currency;
	}
	public String getBusinessSource() {
		return businessSource;
	}
	public void setBusinessSource(String businessSource) {
		this.businessSource = businessSource;
	}
	public String getTaxestype() {
		return taxestype;
	}
	public void setTaxestype(String taxestype) {
		this.taxestype = taxestype;
	}
	public BigDecimal getAmount() {
		return amount;
	}
	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}
	public String getDataType() {
		return dataType;
	}
	public void setDataType(String dataType) {
		this.dataType = dataType;
	}
	/**
	 * Holds the record's payrefstatus value copied without any mapping, unlike dataType.
	 */
	public String getPayfedundStatus() {
		return payfedundStatus;
	}
	public void setPayfedundStatus(String payfedundStatus) {
		this.payfedundStatus = payfedundStatus;
	}
	public String getEntityName() {
		return entityName;
	}
	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}
}
