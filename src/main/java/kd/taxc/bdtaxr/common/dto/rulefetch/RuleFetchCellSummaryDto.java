/*
 * Gathers the rule-fetch result for one report cell: its key (main id, table, template id, item,
 * report field), four amounts, the rule-fetch cards behind it and the editable rows shown for it.
 * QueryRuleFetchParam copies the key fields from an instance of this class. Constructors differ in
 * which lists they create. The eight-argument one creates both lists, and the six- and
 * seven-argument ones create only ruleFetchCardList. The rest create neither, so the list getters
 * may return null and callers should check before adding.
 */
package kd.taxc.bdtaxr.common.dto.rulefetch;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class RuleFetchCellSummaryDto implements Serializable {
    private static final long serialVersionUID = 1478731813528664575L;
    /**
     * 主表ID
     */
    private Long ruleFetchMainId;
    /**
     * 表名
     */
    private String ruleTable;
    /**
     * 模板ID
     */
    private String ruleId;

    /**
     * 项目
     */
    private String ruleItem;
    /**
     *申报表字段
     */
    private String reportItem;
    /**
     * 申报表单元格金额
     */
    private BigDecimal amount;

    /**
     * 规则取数卡片集合
     */
    private List<RuleFetchCardDto> ruleFetchCardList;

    /**
     * 规则取数编辑框展示集合
     */
    private List<RuleFetchCardEditDto> ruleFetchEditList;

    /**
     * 申报表原始数据
     */
    private BigDecimal originAmount;

    /**
     * 调整金额
     */
    private BigDecimal adjustAmount;

    /**
     * 调整后金额
     */
    private BigDecimal lastAmount;

    /**
     * 取数规则分录
     */
    private String fetchEntryentity;

    /**
     * Set only by the seven-argument constructor or by setFetchEntryentity; null otherwise.
     */
    public String getFetchEntryentity() {
        return fetchEntryentity;
    }

    public void setFetchEntryentity(String fetchEntryentity) {
        this.fetchEntryentity = fetchEntryentity;
    }

    /**
     * Leaves every field null, including both lists.
     */
    public RuleFetchCellSummaryDto() {
    }

    /**
     * Creates both lists empty with room for one element; ruleFetchMainId and fetchEntryentity
     * stay null.
     */
    public RuleFetchCellSummaryDto(String ruleTable, String ruleId, String ruleItem, String reportItem, BigDecimal amount, BigDecimal originAmount, BigDecimal adjustAmount, BigDecimal lastAmount) {
        this.ruleTable = ruleTable;
        this.ruleId = ruleId;
        this.ruleItem = ruleItem;
        this.reportItem = reportItem;
        this.amount = amount;
        this.originAmount = originAmount;
        this.adjustAmount = adjustAmount;
        this.lastAmount = lastAmount;
        this.ruleFetchCardList = new ArrayList<>(1);
        this.ruleFetchEditList = new ArrayList<>(1);
    }

    /**
     * Creates only ruleFetchCardList; ruleFetchEditList, adjustAmount and lastAmount stay null.
     */
    public RuleFetchCellSummaryDto(String ruleTable, String ruleId, String ruleItem, String reportItem, BigDecimal amount, BigDecimal originAmount) {
        this.ruleTable = ruleTable;
        this.ruleId = ruleId;
        this.ruleItem = ruleItem;
        this.reportItem = reportItem;
        this.amount = amount;
        this.originAmount = originAmount;
        this.ruleFetchCardList = new ArrayList<>(1);
    }

    /**
     * Same as the six-argument form plus fetchEntryentity; ruleFetchEditList still stays null.
     */
    public RuleFetchCellSummaryDto(String ruleTable, String ruleId, String ruleItem, String reportItem, BigDecimal amount, BigDecimal originAmount, String fetchEntryentity) {
        this.ruleTable = ruleTable;
        this.ruleId = ruleId;
        this.ruleItem = ruleItem;
        this.reportItem = reportItem;
        this.amount = amount;
        this.originAmount = originAmount;
        this.fetchEntryentity = fetchEntryentity;
        this.ruleFetchCardList = new ArrayList<>(1);
    }

    /**
     * Sets reportItem alone, so getRuleFetchCardList().add(...) on this instance throws
     * NullPointerException unless a list is set first.
     */
    public RuleFetchCellSummaryDto(String reportItem) {
        this.reportItem = reportItem;
    }

    public Long getRuleFetchMainId() {
        return ruleFetchMainId;
    }

    public void setRuleFetchMainId(Long ruleFetchMainId) {
        this.ruleFetchMainId = ruleFetchMainId;
    }

    /**
     * Sets the key and the adjustment pair but not amount or originAmount, and creates no lists;
     * this is the only constructor that sets ruleFetchMainId.
     */
    public RuleFetchCellSummaryDto(Long ruleFetchMainId, String ruleTable, String ruleId, String ruleItem, String reportItem, BigDecimal adjustAmount, BigDecimal lastAmount) {
        this.ruleFetchMainId = ruleFetchMainId;
        this.ruleTable = ruleTable;
        this.ruleId = ruleId;
        this.ruleItem = ruleItem;
        this.reportItem = reportItem;
        this.adjustAmount = adjustAmount;
        this.lastAmount = lastAmount;
    }

    public String getRuleTable() {
        return ruleTable;
    }

    public void setRuleTable(String ruleTable) {
        this.ruleTable = ruleTable;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public String getRuleItem() {
        return ruleItem;
    }

    public String getReportItem() {
        return reportItem;
    }

    public void setRuleItem(String ruleItem) {
        this.ruleItem = ruleItem;
    }

    /**
     * Filled only by the constructors that also create ruleFetchCardList, or by setAmount.
     */
    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    /**
     * Returns the held list itself, so cards added to the result are kept in this object.
     */
    public List<RuleFetchCardDto> getRuleFetchCardList() {
        return ruleFetchCardList;
    }

    public void setRuleFetchCardList(List<RuleFetchCardDto> ruleFetchCardList) {
        this.ruleFetchCardList = ruleFetchCardList;
    }

    public List<RuleFetchCardEditDto> getRuleFetchEditList() {
        return ruleFetchEditList;
    }

    public void setRuleFetchEditList(List<RuleFetchCardEditDto> ruleFetchEditList) {
        this.ruleFetchEditList = ruleFetchEditList;
    }

    public BigDecimal getOriginAmount() {
        return originAmount;
    }

    public void setOriginAmount(BigDecimal originAmount) {
        this.originAmount = originAmount;
    }

    public BigDecimal getAdjustAmount() {
        return adjustAmount;
    }

    public void setAdjustAmount(BigDecimal adjustAmount) {
        this.adjustAmount = adjustAmount;
    }

    public BigDecimal getLastAmount() {
        return lastAmount;
    }

    public void setLastAmount(BigDecimal lastAmount) {
        this.lastAmount = lastAmount;
    }

    public void setReportItem(String reportItem) {
        this.reportItem = reportItem;
    }
}
