/*
 * Serializable carrier for one dynamic-row setting of a template and the rows fetched for it. The
 * setting fields identify the row block (template, number, start row, sequence and group) and the
 * rule or plugin that fills it. rowList holds the fetched data, one map per row. The class holds
 * no logic: object fields stay null and primitive fields stay false or 0 until set.
 */
package kd.taxc.bdtaxr.common.tctb.common.vo.formula;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 动态行：模板的动态行设置（bdtaxr_template_dynrow）及取到的行数据，每行为 实体#行号#字段 到值的映射
 */
public class DynamicRowModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long templateId;
    /** 动态行编号：实体#起始行 */
    private String dynRowNo;
    /**
     * A boxed Long, so an unset start row is null rather than 0, and unboxing it unchecked would
     * throw.
     */
    private Long startRow;
    private Long ruleId;
    private String ruleName;
    private Long seqNo;
    private String groupNo;
    /** rule_fetch 规则取数，plugin_fetch 插件取数 */
    private String type;
    private String pluginpath;
    private boolean disablefrontop;
    private boolean filter;
    private int dynheader;
    /**
     * Null until set. Each map keys a cell as entity#row#field, for example "tcvat_nsrxx#3#hj" for
     * field hj in row 3, and maps it to the cell's text.
     */
    private List<Map<String, String>> rowList;

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public String getDynRowNo() {
        return dynRowNo;
    }

    public void setDynRowNo(String dynRowNo) {
        this.dynRowNo = dynRowNo;
    }

    public Long getStartRow() {
        return startRow;
    }

    public void setStartRow(Long startRow) {
        this.startRow = startRow;
    }

    public Long getRuleId() {
        return ruleId;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public Long getSeqNo() {
        return seqNo;
    }

    public void setSeqNo(Long seqNo) {
        this.seqNo = seqNo;
    }

    public String getGroupNo() {
        return groupNo;
    }

    public void setGroupNo(String groupNo) {
        this.groupNo = groupNo;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPluginpath() {
        return pluginpath;
    }

    public void setPluginpath(String pluginpath) {
        this.pluginpath = pluginpath;
    }

    public boolean isDisablefrontop() {
        return disablefrontop;
    }

    public void setDisablefrontop(boolean disablefrontop) {
        this.disablefrontop = disablefrontop;
    }

    public boolean isFilter() {
        return filter;
    }

    public void setFilter(boolean filter) {
        this.filter = filter;
    }

    public int getDynheader() {
        return dynheader;
    }

    public void setDynheader(int dynheader) {
        this.dynheader = dynheader;
    }

    public List<Map<String, String>> getRowList() {
        return rowList;
    }

    public void setRowList(List<Map<String, String>> rowList) {
        // Stores the caller's list itself, not a copy, so later changes made through either
        // reference are visible to both.
        this.rowList = rowList;
    }
}
