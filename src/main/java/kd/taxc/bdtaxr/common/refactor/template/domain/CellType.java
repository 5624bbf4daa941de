/*
 * Serializable settings for how one template cell's value is typed and shown. They hold a type
 * code; for base data cells, the entity and display pattern; for drop-down cells, a map from
 * stored value to displayed text.
 */
package kd.taxc.bdtaxr.common.refactor.template.domain;

import java.io.Serializable;
import java.util.Map;

/**
 * 单元格的类型设置（来自模板的单元格类型公式）
 */
public class CellType implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 单元格（实体_行号_字段） */
    private String cellId;
    /** 单元格类型：2/3/4 下拉，5 基础资料 */
    private String cellType;
    /** 基础资料实体 */
    private String baseEntityId;
    /** 基础资料显示格式，如 {number}{name} */
    private String displayConfig;
    /** 下拉项：值到显示文本 */
    private Map<String, String> itemMap;

    public String getCellId() {
        return cellId;
    }

    public void setCellId(String cellId) {
        this.cellId = cellId;
    }

    /**
     * Kept as a string code, so comparisons must use strings such as "5" rather than integers.
     */
    public String getCellType() {
        return cellType;
    }

    public void setCellType(String cellType) {
        this.cellType = cellType;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public String getDisplayConfig() {
        return displayConfig;
    }

    public void setDisplayConfig(String displayConfig) {
        this.displayConfig = displayConfig;
    }

    /**
     * Null until set, since nothing in this class initializes the map.
     */
    public Map<String, String> getItemMap() {
        return itemMap;
    }

    public void setItemMap(Map<String, String> itemMap) {
        this.itemMap = itemMap;
    }
}
