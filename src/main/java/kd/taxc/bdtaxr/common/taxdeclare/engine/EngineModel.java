/*
 * Holds the inputs of a tax declaration run: organization id, start and end dates as strings,
 * declare type, page cache and a map of extra values. Callers build it, read or add extras through
 * the custom map, and copy it with the static clone.
 */
package kd.taxc.bdtaxr.common.taxdeclare.engine;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

import org.apache.commons.lang3.SerializationUtils;

public class EngineModel implements Cloneable, Serializable {
    private static final long serialVersionUID = -6934299176435949631L;
    private String orgId;
    private String startDate;
    private String endDate;
    private String declareType;
    private IPageCache pageCache;
    private Map<String, Object> custom = new HashMap<>();

    /**
     * Leaves declareType and pageCache null.
     */
    public EngineModel(String orgId, String startDate, String endDate) {
        this.orgId = orgId;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public EngineModel(String orgId, String startDate, String endDate, String declareType, IPageCache pageCache) {
        this.orgId = orgId;
        this.startDate = startDate;
        this.endDate = endDate;
        this.declareType = declareType;
        this.pageCache = pageCache;
    }




    /**
     * Deep-copies by serializing and deserializing, so the copy shares no mutable state; if
     * pageCache or any custom value is not serializable, this throws a SerializationException.
     */
    public static EngineModel clone(EngineModel model) {
        return SerializationUtils.clone(model);
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getDeclareType() {
        return declareType;
    }

    public void setDeclareType(String declareType) {
        this.declareType = declareType;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    public void setPageCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }


    /**
     * Overwrites any earlier value under the same key.
     */
    public void addCustom(String key, Object value) {
        this.custom.put(key, value);
    }

    /**
     * Returns the live map, so changes through it alter this model.
     */
    public Map<String, Object> getCustom() {
        return custom;
    }

    public Object getCustomValue(String key) {
        return custom != null ? custom.get(key) : null;
    }

    /**
     * Yields null for an absent key.
     */
    public Object getValue(String key) {
        return custom.get(key);

    }
}
