/*
 * Immutable step of a metadata property path, made of the field name, its property and an entity
 * id. FilterGetValueUtils walks a list of these, reading each field and checking the property
 * type.
 */
package kd.taxc.bdtaxr.common.refactor.tax.vo;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 属性路径上的一级：字段名、字段属性、所属（基础资料时为引用的）实体编号
 */
public class FiledsPropertyVo {

    /**
     * FilterGetValueUtils reads a field name of id as the object's primary key.
     */
    private String filed;
    private DynamicProperty dynamicProperty;
    private String baseEntityId;

    public FiledsPropertyVo(String filed, DynamicProperty dynamicProperty, String baseEntityId) {
        this.filed = filed;
        this.dynamicProperty = dynamicProperty;
        this.baseEntityId = baseEntityId;
    }

    public String getFiled() {
        return filed;
    }

    public DynamicProperty getDynamicProperty() {
        return dynamicProperty;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    @Override
    public String toString() {
        return filed + "(" + baseEntityId + ")";
    }
}
