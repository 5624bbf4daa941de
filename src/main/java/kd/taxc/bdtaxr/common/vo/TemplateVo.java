/*
 * Carries one template's id, number and name together with its content. The content is its list of
 * Sheet objects plus several string-keyed lookup maps. Every field starts null and is filled
 * through plain setters, which store the given references without copying.
 */
package kd.taxc.bdtaxr.common.vo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.refactor.template.domain.Cell;
import kd.taxc.bdtaxr.common.refactor.template.domain.Sheet;

/**
 * 模板对象
 *
 */
public class TemplateVo implements Serializable {

    private Long templateId;
    private String templateNumber;
    private String templateName;
    /**
     * The template body as an ordered list of Sheet objects.
     */
    private List<Sheet> template;
    /**
     * Each key maps to a list of rows, and each row is a list of Cell objects.
     */
    private Map<String, List<List<Cell>>> dynamicRow;
    private Map<String, String> showItems;
    /**
     * Two-level lookup: an outer string key selects an inner map of string keys to string values.
     */
    private Map<String,Map<String, String>> sheetCellMap;
    /**
     * Flat string-to-string map, set independently of the template list; nothing here keeps the
     * two in step.
     */
    private Map<String, String> sheetIdNames;

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public String getTemplateNumber() {
        return templateNumber;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public List<Sheet> getTemplate() {
        return template;
    }

    public void setTemplate(List<Sheet> template) {
        this.template = template;
    }

    public Map<String, List<List<Cell>>> getDynamicRow() {
        return dynamicRow;
    }

    public void setDynamicRow(Map<String, List<List<Cell>>> dynamicRow) {
        this.dynamicRow = dynamicRow;
    }

    public Map<String, String> getShowItems() {
        return showItems;
    }

    public void setShowItems(Map<String, String> showItems) {
        this.showItems = showItems;
    }

    public Map<String, Map<String, String>> getSheetCellMap() {
        return sheetCellMap;
    }

    public void setSheetCellMap(Map<String, Map<String, String>> sheetCellMap) {
        this.sheetCellMap = sheetCellMap;
    }

    public Map<String, String> getSheetIdNames() {
        return sheetIdNames;
    }

    public void setSheetIdNames(Map<String, String> sheetIdNames) {
        this.sheetIdNames = sheetIdNames;
    }
}
