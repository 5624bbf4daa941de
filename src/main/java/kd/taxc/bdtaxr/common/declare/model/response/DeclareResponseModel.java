/*
 * Serializable result of loading a declaration page. It carries the declaration and template ids,
 * the template's entity map, the cell data, the dynamic rows and the formula parameters, all set
 * through plain setters.
 */
package kd.taxc.bdtaxr.common.declare.model.response;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

/**
 * 申报表查询结果：申报表id、模板id、模板元数据、单元格数据（实体#行号#字段 到值）、动态行、公式参数
 */
public class DeclareResponseModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Long templateId;
    /**
     * Entity-to-entity map of the kind TemplateFormulaServiceHelper.getMetaDataListByTmpId
     * returns.
     */
    private Map<String, String> metaDataMap;
    /**
     * Keys follow the entity#row#field shape that MapToTableUtils builds.
     */
    private Map<String, String> data;
    private List<DynamicRowModel> dynRowList;
    /**
     * Values are text here, whereas the request's parameter map holds objects.
     */
    private Map<String, String> paramMap;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Map<String, String> getMetaDataMap() {
        return metaDataMap;
    }

    public void setMetaDataMap(Map<String, String> metaDataMap) {
        this.metaDataMap = metaDataMap;
    }

    public Map<String, String> getData() {
        return data;
    }

    public void setData(Map<String, String> data) {
        this.data = data;
    }

    public List<DynamicRowModel> getDynRowList() {
        return dynRowList;
    }

    public void setDynRowList(List<DynamicRowModel> dynRowList) {
        this.dynRowList = dynRowList;
    }

    public Map<String, String> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<String, String> paramMap) {
        this.paramMap = paramMap;
    }
}
