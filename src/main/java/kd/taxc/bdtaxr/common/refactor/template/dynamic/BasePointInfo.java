/*
 * Serializable bean that carries one value, the table entity of a floating base point; the setter
 * stores it and the getter returns it unchanged.
 */
package kd.taxc.bdtaxr.common.refactor.template.dynamic;

import java.io.Serializable;

/**
 * 浮动基点：可增删行的浮动表所在的实体
 */
public class BasePointInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String tableEntity;

    public String getTableEntity() {
        return tableEntity;
    }

    public void setTableEntity(String tableEntity) {
        this.tableEntity = tableEntity;
    }
}
