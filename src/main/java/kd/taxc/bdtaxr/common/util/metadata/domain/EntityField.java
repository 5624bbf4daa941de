/*
 * Serializable carrier for one field's metadata and, when the field sits on a declaration
 * template, its cell placement. Every member is a plain field whose setter stores the value as
 * given and whose getter returns it, with no checks and no copies. Unset ints read as 0, the unset
 * flag as false and unset objects as null, so a 0 length, precision or scale may mean the value
 * was never filled. Java serialization of an instance also writes its object-typed members, so a
 * default value or drop-down items set here must be serializable or writing throws
 * NotSerializableException.
 */
package kd.taxc.bdtaxr.common.util.metadata.domain;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.Format;
import java.util.List;

import kd.bos.entity.ValueMapItem;

/**
 * 实体字段信息：所属实体、字段标识与名称、列名、类型、精度、下拉项、基础资料等（由 MetadataUtil 从元数据读出），
 * 申报表模板用到时还带二维表行序号（ewblxh）及其名称、所属报表。
 */
public class EntityField implements Serializable {

    /**
     * Fixed version id: changing it makes instances written before the change fail to read back
     * with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    private String entityId;
    private String entityName;
    private String fieldId;
    private String fieldName;
    /**
     * False until set, so a field whose flag was never filled counts as optional.
     */
    private boolean mustInput;
    private String columnName;
    private String fieldType;
    private int precision;
    private int scale;
    /**
     * Pattern text kept apart from the Format object below; setting one never updates the other,
     * so code that fills one must not expect the other to follow.
     */
    private String formatStr;
    private String baseEntityId;
    private String displayProp;
    /**
     * Null until set; the getter hands out this same list, so changes a caller makes to it show on
     * this field.
     */
    private List<ValueMapItem> comboItems;
    /**
     * Zero both when unset and when a real limit of zero was given; the two cases can't be told
     * apart here.
     */
    private int maxLength;
    private int minLength;
    private Format format;
    private Object defaultValue;
    private String refIdType;
    /**
     * Unlike the length bounds, null here means no bound was set, so a range check has to handle a
     * null min or max.
     */
    private BigDecimal min;
    private BigDecimal max;
    private String ewblxh;
    private String ewblName;
    private String reportId;
    /** 模板单元格上的显示格式（spreadjs formatter） */
    private String excelFormatter;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public String getFormatStr() {
        return formatStr;
    }

    public void setFormatStr(String formatStr) {
        this.formatStr = formatStr;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ValueMapItem> comboItems) {
        this.comboItems = comboItems;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public int getMinLength() {
        return minLength;
    }

    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }

    public Format getFormat() {
        return format;
    }

    public void setFormat(Format format) {
        this.format = format;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getRefIdType() {
        return refIdType;
    }

    public void setRefIdType(String refIdType) {
        this.refIdType = refIdType;
    }

    public BigDecimal getMin() {
        return min;
    }

    public void setMin(BigDecimal min) {
        this.min = min;
    }

    public BigDecimal getMax() {
        return max;
    }

    public void setMax(BigDecimal max) {
        this.max = max;
    }

    public String getEwblxh() {
        return ewblxh;
    }

    public void setEwblxh(String ewblxh) {
        this.ewblxh = ewblxh;
    }

    public String getEwblName() {
        return ewblName;
    }

    public void setEwblName(String ewblName) {
        this.ewblName = ewblName;
    }

    public String getReportId() {
        return reportId;
    }

    public void setReportId(String reportId) {
        this.reportId = reportId;
    }

    public String getExcelFormatter() {
        return excelFormatter;
    }

    public void setExcelFormatter(String excelFormatter) {
        this.excelFormatter = excelFormatter;
    }
}
