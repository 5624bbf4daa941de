/*
 * Serializable description of one entity, its table and its fields. The field list is built by
 * repeated addField calls, which keep the order of adding and accept duplicates.
 */
package kd.taxc.bdtaxr.common.util.metadata.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 实体信息：实体标识、名称、表名及其字段
 */
public class EntityInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entityId;
    private String entityName;
    private String tableName;
    private String allFields;
    /**
     * Starts as an empty list so addField works on a new instance. setFieldList swaps in the
     * caller's list by reference, and after setFieldList(null) addField throws
     * NullPointerException; getFieldList returns this same list.
     */
    private List<EntityField> fieldList = new ArrayList<>();

    public void addField(EntityField field) {
        fieldList.add(field);
    }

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

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getAllFields() {
        return allFields;
    }

    public void setAllFields(String allFields) {
        this.allFields = allFields;
    }

    public List<EntityField> getFieldList() {
        return fieldList;
    }

    public void setFieldList(List<EntityField> fieldList) {
        this.fieldList = fieldList;
    }
}
