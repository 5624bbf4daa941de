/*
 * Describes one fetch detail line linked by summary and card ids. It holds the skssqq and skssqz
 * period dates, a business name, data source and amount field ids with the amount field's type,
 * fetch type and direction, fetched and original amounts, an absolute flag and filter condition
 * text. Two full constructors set twelve or thirteen values. Two shorter ones omit amountType and
 * delegate with "tctb_datasource_entry" in its place. No constructor sets summaryId, cardId or
 * advancedconfjson, so those come only from setters.
 */
package kd.taxc.bdtaxr.common.dto.rulefetch;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public class RuleFetchDetailDto implements Serializable {
    private static final long serialVersionUID = 2917675012547955674L;
    /**
     * 汇总表ID
     */
    private Long summaryId;

    /**
     * 卡片表头ID
     */
    private Long cardId;

    /**
     * 所属期起
     */
    private Date skssqq;
    /**
     * 所属期止
     */
    private Date skssqz;
    /**
     * 业务名称
     */
    private String bizName;
    /**
     * 取数来源
     */
    private Long dataSource;
    /**
     * 取数字段
     */
    private Long amountField;

    /**
     * 取数字段金额类型
     */
    private String amountType;

    /**
     * 取数类型 （集合、单行）
     */
    private String fetchType;

    /**
     * 取数方向 （借、贷）
     */
    private String fetchDirection;

    /**
     * 取数金额
     */
    private BigDecimal fetchAmount;

    /**
     * 原始金额
     */
    private BigDecimal originAmount;

    /**
     * 绝对（是、否）
     */
    private String absolute;

    /**
     * 筛选条件
     */
    private String filterCondition;

    /**
     * 高级页签筛选条件
     */
    private String conditionJson;

    /**
     * 高级页的数据
     */
    private String advancedconfjson;
    /**
     * Date is mutable and the stored reference is returned, so changing the returned Date changes
     * this object's period start.
     */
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

    public String getBizName() {
        return bizName;
    }

    public void setBizName(String bizName) {
        this.bizName = bizName;
    }

    public Long getDataSource() {
        return dataSource;
    }

    public void setDataSource(Long dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * An id of type Long here, whereas RuleTimeFilterDto keeps its amountField as a String name.
     */
    public Long getAmountField() {
        return amountField;
    }

    public void setAmountField(Long amountField) {
        this.amountField = amountField;
    }

    public String getFetchType() {
        return fetchType;
    }

    public void setFetchType(String fetchType) {
        this.fetchType = fetchType;
    }

    public String getFetchDirection() {
        return fetchDirection;
    }

    public void setFetchDirection(String fetchDirection) {
        this.fetchDirection = fetchDirection;
    }

    public BigDecimal getFetchAmount() {
        return fetchAmount;
    }

    public void setFetchAmount(BigDecimal fetchAmount) {
        this.fetchAmount = fetchAmount;
    }

    public BigDecimal getOriginAmount() {
        return originAmount;
    }

    public void setOriginAmount(BigDecimal originAmount) {
        this.originAmount = originAmount;
    }

    public String getAbsolute() {
        return absolute;
    }

    public void setAbsolute(String absolute) {
        this.absolute = absolute;
    }

    public String getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(String filterCondition) {
        this.filterCondition = filterCondition;
    }

    public String getConditionJson() {
        return conditionJson;
    }

    public void setConditionJson(String conditionJson) {
        this.conditionJson = conditionJson;
    }

    public String getAdvancedconfjson() {
        return advancedconfjson;
    }

    /**
     * Only this setter fills advancedconfjson; every constructor leaves it null.
     */
    public void setAdvancedconfjson(String advancedconfjson) {
        this.advancedconfjson = advancedconfjson;
    }

    /**
     * Null unless set through setSummaryId, since no constructor assigns it; cardId behaves the
     * same way.
     */
    public Long getSummaryId() {
        return summaryId;
    }

    public void setSummaryId(Long summaryId) {
        this.summaryId = summaryId;
    }

    public Long getCardId() {
        return cardId;
    }

    public void setCardId(Long cardId) {
        this.cardId = cardId;
    }

    /**
     * Leaves all fields null, amountType included, unlike the shorter constructors that default
     * it.
     */
    public RuleFetchDetailDto() {
    }

    public String getAmountType() {
        return amountType;
    }

    public void setAmountType(String amountType) {
        this.amountType = amountType;
    }

    /**
     * Delegates to the thirteen-argument form with amountType set to "tctb_datasource_entry". For
     * example, arguments (q, z, "b", 1L, 2L, "t", "d", a, o, "y", "f", "c") give fetchType "t",
     * fetchDirection "d", absolute "y", filterCondition "f" and conditionJson "c". This form and
     * the amountType-taking twelve-argument form have the same argument count; Java tells them
     * apart by whether the eighth argument is a BigDecimal, and a bare null there matches both and
     * does not compile.
     */
    public RuleFetchDetailDto(Date skssqq, Date skssqz, String bizName, Long dataSource, Long amountField, String fetchType, String fetchDirection, BigDecimal fetchAmount, BigDecimal originAmount, String absolute, String filterCondition, String conditionJson) {
        this(skssqq, skssqz, bizName, dataSource, amountField, "tctb_datasource_entry", fetchType, fetchDirection, fetchAmount, originAmount, absolute, filterCondition, conditionJson);
    }

    /**
     * Delegates to the twelve-argument form that takes amountType, supplying
     * "tctb_datasource_entry"; conditionJson stays null.
     */
    public RuleFetchDetailDto(Date skssqq, Date skssqz, String bizName, Long dataSource, Long amountField, String fetchType, String fetchDirection, BigDecimal fetchAmount, BigDecimal originAmount, String absolute, String filterCondition) {
        this(skssqq, skssqz, bizName, dataSource, amountField, "tctb_datasource_entry", fetchType, fetchDirection, fetchAmount, originAmount, absolute, filterCondition);
    }

    /**
     * Sets every value but conditionJson, which stays null; amountType arrives as a plain argument
     * and may differ from the default string used by the shorter forms.
     */
    public RuleFetchDetailDto(Date skssqq, Date skssqz, String bizName, Long dataSource, Long amountField, String amountType, String fetchType, String fetchDirection, BigDecimal fetchAmount, BigDecimal originAmount, String absolute, String filterCondition) {
        this.skssqq = skssqq;
        this.skssqz = skssqz;
        this.bizName = bizName;
        this.dataSource = dataSource;
        this.amountType = amountType;
        this.amountField = amountField;
        this.fetchType = fetchType;
        this.fetchDirection = fetchDirection;
        this.fetchAmount = fetchAmount;
        this.originAmount = originAmount;
        this.absolute = absolute;
        this.filterCondition = filterCondition;
    }

    /**
     * Identical to the form above except that it also sets conditionJson.
     */
    public RuleFetchDetailDto(Date skssqq, Date skssqz, String bizName, Long dataSource, Long amountField, String amountType, String fetchType, String fetchDirection, BigDecimal fetchAmount, BigDecimal originAmount, String absolute, String filterCondition, String conditionJson) {
        this.skssqq = skssqq;
        this.skssqz = skssqz;
        this.bizName = bizName;
        this.dataSource = dataSource;
        this.amountType = amountType;
        this.amountField = amountField;
        this.fetchType = fetchType;
        this.fetchDirection = fetchDirection;
        this.fetchAmount = fetchAmount;
        this.originAmount = originAmount;
        this.absolute = absolute;
        this.filterCondition = filterCondition;
        this.conditionJson = conditionJson;
    }

}
