/*
 * Holds the key for looking up rule-fetch data: a main id plus table, template id, item and report
 * field. Three constructors fill different subsets of that key, and one of them copies it from a
 * RuleFetchCellSummaryDto.
 */
package kd.taxc.bdtaxr.common.dto.rulefetch;

import java.io.Serializable;

/**
 * Declaring constructors removes Java's default no-arg one, so every instance comes from one of
 * the three below.
 */
public class QueryRuleFetchParam implements Serializable {
    private static final long serialVersionUID = -3440757973604721653L;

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
     * 申报表字段
     */
    private String reportItem;

    /**
     * Leaves reportItem null until setReportItem is called.
     */
    public QueryRuleFetchParam(Long ruleFetchMainId, String ruleTable, String ruleId, String ruleItem) {
        this.ruleFetchMainId = ruleFetchMainId;
        this.ruleTable = ruleTable;
        this.ruleId = ruleId;
        this.ruleItem = ruleItem;
    }

    /**
     * Copies only the five key fields, not the amounts or lists; a null argument throws
     * NullPointerException at the first getter call.
     */
    public QueryRuleFetchParam(RuleFetchCellSummaryDto ruleFetchCellSummaryDto) {
        this.ruleFetchMainId = ruleFetchCellSummaryDto.getRuleFetchMainId();
        this.ruleTable = ruleFetchCellSummaryDto.getRuleTable();
        this.ruleId = ruleFetchCellSummaryDto.getRuleId();
        this.ruleItem = ruleFetchCellSummaryDto.getRuleItem();
        this.reportItem = ruleFetchCellSummaryDto.getReportItem();
    }

    /**
     * Leaves ruleTable, ruleId and ruleItem null, keying only on the main id and report field.
     */
    public QueryRuleFetchParam(Long ruleFetchMainId, String reportItem) {
        this.ruleFetchMainId = ruleFetchMainId;
        this.reportItem = reportItem;
    }

    public String getReportItem() {
        return reportItem;
    }

    public void setReportItem(String reportItem) {
        this.reportItem = reportItem;
    }

    public Long getRuleFetchMainId() {
        return ruleFetchMainId;
    }

    public void setRuleFetchMainId(Long ruleFetchMainId) {
        this.ruleFetchMainId = ruleFetchMainId;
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

    public void setRuleItem(String ruleItem) {
        this.ruleItem = ruleItem;
    }
}
