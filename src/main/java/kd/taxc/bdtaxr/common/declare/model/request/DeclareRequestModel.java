/*
 * Serializable request for opening, reading or recalculating a declaration page; it travels as the
 * JSON page parameter built by DeclareCustomParamsHelper. businessMap starts as an empty HashMap,
 * but the setter accepts null, so readers must cope with both: getBusinessValue guards against
 * null, and DefaultInitParams replaces a null map before copying it. Dates are kept as yyyy-MM-dd
 * text, not Date values.
 */
package kd.taxc.bdtaxr.common.declare.model.request;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 申报表请求：组织、模板类型、所属期及业务参数（页面参数 declareRequestData 即其 JSON）
 */
public class DeclareRequestModel implements Serializable {

    /**
     * Fixed version id, so serialized requests stay readable while the field set is unchanged.
     */
    private static final long serialVersionUID = 1L;

    /** 申报表id */
    private Long id;
    /** 申报表编号 */
    private String billNo;
    /** 组织id */
    private Long orgId;
    /** 模板类型（申报表类型编码） */
    private String templateType;
    /** 模板id */
    private Long templateId;
    /** 所属期起 yyyy-MM-dd */
    private String skssqq;
    /** 所属期止 yyyy-MM-dd */
    private String skssqz;
    /** 是否重新计算（刷新） */
    private Boolean refresh;
    /** 操作：edit 编辑重置等 */
    private String operation;
    /** 同组织属期保存锁的键 */
    private String uniKey;
    /** 当前页签 */
    private String sheetName;
    /** 当前页签序号 */
    private String sheetId;
    /** 模板元数据：表名到字段 */
    private Map<String, String> metaDataMap;
    /** 业务参数（如 zerodeclare、needremark、declaredatatype、maindataid） */
    private Map<String, String> businessMap = new HashMap<>();
    /** 扩展参数 */
    private Map<String, Object> extendParams;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        // A null organization id becomes the text "null" when DefaultInitParams builds the
        // business parameters.
        this.orgId = orgId;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        // Left null when the saved declaration has no templateid property.
        this.templateId = templateId;
    }

    public String getSkssqq() {
        return skssqq;
    }

    public void setSkssqq(String skssqq) {
        this.skssqq = skssqq;
    }

    public String getSkssqz() {
        return skssqz;
    }

    public void setSkssqz(String skssqz) {
        this.skssqz = skssqz;
    }

    public Boolean getRefresh() {
        return refresh;
    }

    public void setRefresh(Boolean refresh) {
        // Only Boolean.TRUE triggers recalculation in TemplateFormulaServiceHelper; null behaves
        // like false.
        this.refresh = refresh;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getUniKey() {
        return uniKey;
    }

    public void setUniKey(String uniKey) {
        this.uniKey = uniKey;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public String getSheetId() {
        return sheetId;
    }

    public void setSheetId(String sheetId) {
        this.sheetId = sheetId;
    }

    public Map<String, String> getMetaDataMap() {
        return metaDataMap;
    }

    public void setMetaDataMap(Map<String, String> metaDataMap) {
        this.metaDataMap = metaDataMap;
    }

    public Map<String, String> getBusinessMap() {
        return businessMap;
    }

    public void setBusinessMap(Map<String, String> businessMap) {
        // Accepts null; the initial empty map is then lost.
        this.businessMap = businessMap;
    }

    public Map<String, Object> getExtendParams() {
        return extendParams;
    }

    public void setExtendParams(Map<String, Object> extendParams) {
        this.extendParams = extendParams;
    }

    /** 业务参数中的一项 */
    public String getBusinessValue(String key) {
        // Returns null both when the map is null and when the key is absent, so callers cannot
        // tell these cases apart.
        return businessMap == null ? null : businessMap.get(key);
    }
}
