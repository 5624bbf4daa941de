/*
 * Carries the settings of a draft button request as strings: org and date range from TaxDto, plus
 * status, focus page, operate type and an async flag.
 */
package kd.taxc.bdtaxr.common.dto;

/**
 * 草稿按钮类相关
 */
public class DraftPluginDto extends TaxDto {

	private static final long serialVersionUID = 5459944646176503793L;
	private String status;
	private String focusPage;
	private String operateType;
	/**
	 * 是否异步执行
	 */
	private String asyn;

	public DraftPluginDto() {
	}

	/**
	 * Sets the org and dates through the inherited setters and leaves operateType null.
	 */
	public DraftPluginDto(String orgId, String startDate, String endDate, String status, String focusPage) {
		super();
		this.setOrgId(orgId);
		this.setStartDate(startDate);
		this.setEndDate(endDate);
		this.status = status;
		this.focusPage = focusPage;
	}

	public DraftPluginDto(String orgId, String startDate, String endDate, String status, String focusPage,
			String operateType) {
		// Passes the org and dates to TaxDto's three-argument constructor instead.
		super(orgId, startDate, endDate);
		this.status = status;
		this.focusPage = focusPage;
		this.operateType = operateType;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getFocusPage() {
		return focusPage;
	}

	public void setFocusPage(String focusPage) {
		this.focusPage = focusPage;
	}

	public String getOperateType() {
		return operateType;
	}

	public void setOperateType(String operateType) {
		this.operateType = operateType;
	}

	public String getAsyn() {
		return asyn;
	}

	public void setAsyn(String asyn) {
		this.asyn = asyn;
	}

}
