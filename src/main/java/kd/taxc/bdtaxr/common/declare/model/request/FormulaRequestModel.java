/*
 * Serializable input for formula evaluation. It carries the template id, formula and rule
 * parameters, the dynamic rows, the initial data, and the edited cell with its new value plus the
 * page's current data for recalculation.
 */
package kd.taxc.bdtaxr.common.declare.model.request;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

/**
 * 公式计算请求：模板、参数、动态行及数据
 */
@SuppressWarnings("rawtypes")
public class FormulaRequestModel implements Serializable {

    /**
     * Fixed version id for serialized requests.
     */
    private static final long serialVersionUID = 1L;

    /** 模板id */
    private Long templateId;
    /** 公式参数 */
    private Map<String, Object> paramMap;
    /** 规则取数参数（sbbid、orgId 等 id 及业务参数文本） */
    private Map ruleParamMap;
    /** 动态行 */
    private List<DynamicRowModel> dynRowList;
    /** 初始数据（纳税人信息等） */
    private Map<String, String> dataMap;
    /** 修改的单元格 */
    private String cellKey;
    /** 单元格新值 */
    private String cellValue;
    /** 页面当前数据 */
    private Map<String, String> changeMap;

    /**
     * getDynamicRowList reads this id on both the rule path and the saved-data path.
     */
    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Map<String, Object> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<String, Object> paramMap) {
        this.paramMap = paramMap;
    }

    /**
     * Raw Map, hence the class-level rawtypes suppression; values may mix ids and text, so callers
     * cast entries themselves. TemplateFormulaServiceHelper passes this map to the rule-based
     * dynamic-row lookup when refreshing.
     */
    public Map getRuleParamMap() {
        return ruleParamMap;
    }

    public void setRuleParamMap(Map ruleParamMap) {
        this.ruleParamMap = ruleParamMap;
    }

    public List<DynamicRowModel> getDynRowList() {
        return dynRowList;
    }

    public void setDynRowList(List<DynamicRowModel> dynRowList) {
        this.dynRowList = dynRowList;
    }

    public Map<String, String> getDataMap() {
        return dataMap;
    }

    public void setDataMap(Map<String, String> dataMap) {
        this.dataMap = dataMap;
    }

    public String getCellKey() {
        return cellKey;
    }

    /**
     * Names the edited cell; it is used with cellValue and changeMap when recalculating.
     */
    public void setCellKey(String cellKey) {
        this.cellKey = cellKey;
    }

    public String getCellValue() {
        return cellValue;
    }

    public void setCellValue(String cellValue) {
        this.cellValue = cellValue;
    }

    public Map<String, String> getChangeMap() {
        return changeMap;
    }

    public void setChangeMap(Map<String, String> changeMap) {
        this.changeMap = changeMap;
    }
}
