/*
 * Holds one editable adjustment row: the adjustment type, rule name, fetch org, the amounts
 * before, of and after the adjustment, an explanation, and the owning summary id, creator and
 * creation time. Values are stored exactly as given. The class neither computes nor checks any
 * relation among the three amounts, so keeping them consistent is up to the caller.
 */
package kd.taxc.bdtaxr.common.dto.rulefetch;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 规则取数卡片修改实体
 */
public class RuleFetchCardEditDto implements Serializable {
    /**
     * Fixed serial id; changing it breaks deserialization of previously serialized instances.
     */
    private static final long serialVersionUID = -5344370273366272514L;

    /**
     * 汇总表ID
     */
    private Long summaryId;
    /**
     * 规则取数类型
     */
    private String adjustType;
    /**
     * 规则名称
     */
    private String ruleName;
    /**
     * 取数组织
     */
    private Long fetchOrg;
    /**
     * 调整前金额
     */
    private BigDecimal preAdjust;
    /**
     * 调整金额
     */
    private BigDecimal adjustAmount;
    /**
     * 调整后金额
     */
    private BigDecimal postAdjust;
    /**
     * 调整说明
     */
    private String adjustExplain;
    /**
     * 编制人
     */
    private String creator;
    /**
     * 编制时间
     */
    private String createTime;

    /**
     * Leaves all fields null, for setter-based filling.
     */
    public RuleFetchCardEditDto() {
    }

    /**
     * Sets the seven display values; summaryId, creator and createTime stay null and must be set
     * afterwards when needed.
     */
    public RuleFetchCardEditDto(String adjustType, String ruleName, Long fetchOrg, BigDecimal preAdjust, BigDecimal adjustAmount, BigDecimal postAdjust, String adjustExplain) {
        this.adjustType = adjustType;
        this.ruleName = ruleName;
        this.fetchOrg = fetchOrg;
        this.preAdjust = preAdjust;
        this.adjustAmount = adjustAmount;
        this.postAdjust = postAdjust;
        this.adjustExplain = adjustExplain;
    }

    public Long getSummaryId() {
        return summaryId;
    }

    public void setSummaryId(Long summaryId) {
        this.summaryId = summaryId;
    }

    public String getAdjustType() {
        return adjustType;
    }

    public void setAdjustType(String adjustType) {
        this.adjustType = adjustType;
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public Long getFetchOrg() {
        return fetchOrg;
    }

    public void setFetchOrg(Long fetchOrg) {
        this.fetchOrg = fetchOrg;
    }

    public BigDecimal getPreAdjust() {
        return preAdjust;
    }

    public void setPreAdjust(BigDecimal preAdjust) {
        this.preAdjust = preAdjust;
    }

    public BigDecimal getAdjustAmount() {
        return adjustAmount;
    }

    public void setAdjustAmount(BigDecimal adjustAmount) {
        this.adjustAmount = adjustAmount;
    }

    public BigDecimal getPostAdjust() {
        return postAdjust;
    }

    /**
     * Replaces the stored value only; preAdjust and adjustAmount are not updated to match.
     */
    public void setPostAdjust(BigDecimal postAdjust) {
        this.postAdjust = postAdjust;
    }

    public String getAdjustExplain() {
        return adjustExplain;
    }

    public void setAdjustExplain(String adjustExplain) {
        this.adjustExplain = adjustExplain;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getCreateTime() {
        return createTime;
    }

    /**
     * A plain String rather than a Date, so its format is whatever the caller writes.
     */
    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }
}
