/*
 * Serializable input bundle for a formula calculation. It carries the template id, formula
 * parameters, business parameters, per-cell formats, field metadata and types, existing cell data,
 * one cell key with its value, and the dynamic-row settings. Every map field starts as an empty
 * HashMap, so callers can put entries without a null check; dynRowList has no default and stays
 * null until set.
 */
package kd.taxc.bdtaxr.common.tctb.common.vo.formula;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

/**
 * 公式计算入参：模板、公式参数、业务参数、单元格格式、字段类型及已有数据
 */
public class FormulaCalVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long templateId;
    /**
     * Holds Object values, unlike businessParam, which holds only strings.
     */
    private Map<String, Object> paramMap = new HashMap<>();
    private Map<String, String> businessParam = new HashMap<>();
    private Map<String, Object> allCellFormat = new HashMap<>();
    private Map<String, EntityField> metaTypeMap = new HashMap<>();
    private Map<String, String> metadataMap = new HashMap<>();
    private Map<String, String> dataMap = new HashMap<>();
    private String cellKey;
    private String cellValue;
    /**
     * Unlike the map fields, this starts as null, so readers must check it before iterating.
     */
    private List<DynamicRowModel> dynRowList;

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
        // Replaces the default map with the caller's instance; passing null makes getParamMap
        // return null. The same applies to every map setter below.
        this.paramMap = paramMap;
    }

    public Map<String, String> getBusinessParam() {
        return businessParam;
    }

    public void setBusinessParam(Map<String, String> businessParam) {
        this.businessParam = businessParam;
    }

    public Map<String, Object> getAllCellFormat() {
        return allCellFormat;
    }

    public void setAllCellFormat(Map<String, Object> allCellFormat) {
        this.allCellFormat = allCellFormat;
    }

    public Map<String, EntityField> getMetaTypeMap() {
        return metaTypeMap;
    }

    public void setMetaTypeMap(Map<String, EntityField> metaTypeMap) {
        this.metaTypeMap = metaTypeMap;
    }

    public Map<String, String> getMetadataMap() {
        return metadataMap;
    }

    public void setMetadataMap(Map<String, String> metadataMap) {
        this.metadataMap = metadataMap;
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

    public void setCellKey(String cellKey) {
        this.cellKey = cellKey;
    }

    public String getCellValue() {
        return cellValue;
    }

    public void setCellValue(String cellValue) {
        this.cellValue = cellValue;
    }

    public List<DynamicRowModel> getDynRowList() {
        return dynRowList;
    }

    public void setDynRowList(List<DynamicRowModel> dynRowList) {
        this.dynRowList = dynRowList;
    }
}
