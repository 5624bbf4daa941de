/*
 * Serializable set of fetch parameters with an open map for extra named values; fields are stored
 * and returned as given, without copies.
 */
package kd.taxc.bdtaxr.common.vo;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 业务取数参数：组织、所属期起止、税期及扩展参数（规则取数、动态行取数插件使用）
 */
public class BussinessParamsVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String orgId;
    private Date startDate;
    private Date endDate;
    private String taxPeriod;
    /**
     * Starts as an empty HashMap, so callers can put entries without setting one first.
     * setExtendParams swaps in the caller's map, and for serialization every value put here must
     * be serializable.
     */
    private Map<String, Object> extendParams = new HashMap<>();

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getTaxPeriod() {
        return taxPeriod;
    }

    public void setTaxPeriod(String taxPeriod) {
        this.taxPeriod = taxPeriod;
    }

    public Map<String, Object> getExtendParams() {
        return extendParams;
    }

    public void setExtendParams(Map<String, Object> extendParams) {
        this.extendParams = extendParams;
    }

    @Override
    public String toString() {
        // Dates print in Date.toString form, and the map prints in HashMap order, which is not
        // insertion order.
        return "BussinessParamsVo{orgId=" + orgId + ", startDate=" + startDate + ", endDate=" + endDate + ", extendParams=" + extendParams + "}";
    }
}
