/*
 * Carries the parameters of a declaration save: model, org and sbbId identifiers, the skssqq and
 * skssqz period strings, a refresh flag, and string maps naming the fields to update with their
 * values. It also carries field type metadata, newly added fields and extension parameters. With
 * no declared constructor, instances come from Java's default no-arg one and are filled through
 * setters. Maps are kept as the references passed in, so the caller and this object share them.
 */
package kd.taxc.bdtaxr.common.dto;

import java.io.Serializable;
import java.util.Map;

import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

public class TaxDeclareSaveDataDto  implements Serializable {
    /**
     * Fixed at 1L; serialized instances stay readable only while this value is unchanged.
     */
    private static final long serialVersionUID = 1L;
    private Long modelId;
    /**
     * A primitive long, so it reads as 0 when never set, whereas modelId and sbbId read as null.
     */
    private long orgId;
    private Long sbbId;
    private String skssqq;
    private String skssqz;
    /**
     * Starts as FALSE, but setRefresh accepts null, after which unboxing getRefresh() in a
     * condition throws NullPointerException.
     */
    private Boolean refresh = Boolean.FALSE;



    private String customEvent;
    //更新字段名称和对应明细的单据体key/便于使用多账簿的场景
    private String uniKey;
    //更新字段名称和对应值
    private Map<String, String> updateMap;
    private Map<String, String> currMap;
    /**
     * 保存是否更新投资方
     */
    private Map<String, String> remarkMap;
    /**
     * 房产税用于判断字段类型，如果是账簿需要查辅助取值
     */
    private Map<String, EntityField> typeMap;
    /**
     * 模板类型（模板编码）
     */
    private String templateType;

    /**
     * 新增加的字段,可是是字段行，也可以是列
     * <fieldType>[1重构0新增]  field表头字段 column表体列 row表体字段
     * <reorderKey>[1科目表]
     */
    private Map<String,String> newMaps;

    /**
     * 扩展参数，用于指定更新指定的节点或字段，key=fieldName , value =nodeKey
     */
    private Map<String,Object> extendParams;

    /**
     * 所得税允许手动更新纳税人信息
     */
    private Map<String,String> updateNsrxxMap;
    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public Long getSbbId() {
        return sbbId;
    }

    public void setSbbId(Long sbbId) {
        this.sbbId = sbbId;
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

    public String getCustomEvent() {
        return customEvent;
    }

    public void setCustomEvent(String customEvent) {
        this.customEvent = customEvent;
    }

    public Map<String, String> getUpdateMap() {
        return updateMap;
    }

    public void setUpdateMap(Map<String, String> updateMap) {
        this.updateMap = updateMap;
    }

    public Map<String, String> getCurrMap() {
        return currMap;
    }

    public void setCurrMap(Map<String, String> currMap) {
        this.currMap = currMap;
    }

    public Map<String, String> getRemarkMap() {
        return remarkMap;
    }

    public void setRemarkMap(Map<String, String> remarkMap) {
        this.remarkMap = remarkMap;
    }

	public Map<String, EntityField> getTypeMap() {
		return typeMap;
	}

	/**
	 * Stores the caller's map itself; entries the caller adds later are seen here too.
	 */
	public void setTypeMap(Map<String, EntityField> typeMap) {
		this.typeMap = typeMap;
	}

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    public Map<String, String> getNewMaps() {
        return newMaps;
    }

    /**
     * Being a String-to-String map, each key holds one value; putting the same key again replaces
     * the earlier entry.
     */
    public void setNewMaps(Map<String, String> newMaps) {
        this.newMaps = newMaps;
    }

    public String getUniKey() {
        return uniKey;
    }

    public void setUniKey(String uniKey) {
        this.uniKey = uniKey;
    }

    /**
     * Values are typed Object, so readers cast each entry to the type its writer stored; a
     * mismatched cast fails with ClassCastException at the reader.
     */
    public Map<String, Object> getExtendParams() {
        return extendParams;
    }

    public void setExtendParams(Map<String, Object> extendParams) {
        this.extendParams = extendParams;
    }

    public Boolean getRefresh() {
        return refresh;
    }

    public void setRefresh(Boolean refresh) {
        this.refresh = refresh;
    }

    public Map<String, String> getUpdateNsrxxMap() {
        return updateNsrxxMap;
    }

    public void setUpdateNsrxxMap(Map<String, String> updateNsrxxMap) {
        this.updateNsrxxMap = updateNsrxxMap;
    }
}
