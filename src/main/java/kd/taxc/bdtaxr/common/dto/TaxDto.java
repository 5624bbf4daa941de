/*
 * Serializable base parameter carrying the organization id and the start and end dates as plain
 * text, with no parsing or format checks.
 */
package kd.taxc.bdtaxr.common.dto;

import java.io.Serializable;

/**
 * 税务传参基类：组织、开始日期、结束日期
 */
public class TaxDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String orgId;
    private String startDate;
    private String endDate;

    public TaxDto() {
    }

    /**
     * Values are stored as given, nulls included.
     */
    public TaxDto(String orgId, String startDate, String endDate) {
        this.orgId = orgId;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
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
}
