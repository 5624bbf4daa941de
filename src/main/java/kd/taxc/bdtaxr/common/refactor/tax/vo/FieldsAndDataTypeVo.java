/*
 * Holds one fetched field value: the name it is stored under and the value, plus an optional base
 * entity id and property set after construction. TaxRuleAlgoService uses fields as a column name
 * and value both as the cell and as the source of the column type.
 */
package kd.taxc.bdtaxr.common.refactor.tax.vo;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 取数结果：字段（属性路径）、取到的值，及末级属性与其实体
 */
public class FieldsAndDataTypeVo {

    /**
     * Column name, for example a prefix followed by a property path.
     */
    private String fields;
    private Object value;
    private String baseEntityId;
    private DynamicProperty dynamicProperty;

    public FieldsAndDataTypeVo(String fields, Object value) {
        this.fields = fields;
        this.value = value;
    }

    public String getFields() {
        return fields;
    }

    public Object getValue() {
        return value;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public DynamicProperty getDynamicProperty() {
        return dynamicProperty;
    }

    public void setDynamicProperty(DynamicProperty dynamicProperty) {
        this.dynamicProperty = dynamicProperty;
    }

    @Override
    public String toString() {
        // Prints name=value for logs.
        return fields + "=" + value;
    }
}
