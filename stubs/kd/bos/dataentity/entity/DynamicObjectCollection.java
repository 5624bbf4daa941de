// Stand-in for the Kingdee platform's DynamicObjectCollection: the rows of an entry or of a query.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;
    private DynamicObjectType rowType;
    private DynamicObject parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType rowType, Object parent) {
        this.rowType = rowType;
        this.parent = parent instanceof DynamicObject ? (DynamicObject) parent : null;
    }

    public DynamicObjectCollection(DynamicObjectType rowType, Object parent, Collection<DynamicObject> rows) {
        this(rowType, parent);
        addAll(rows);
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
        forEach(row -> row.setParent(parent));
    }

    public DynamicObject getParent() {
        return parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        if (rowType == null) {
            rowType = isEmpty() ? new DynamicObjectType("") : get(0).getDynamicObjectType();
        }
        return rowType;
    }

    @Override
    public boolean add(DynamicObject row) {
        row.setParent(parent);
        return super.add(row);
    }

    public DynamicObject addNew() {
        // Each new row gets a fresh type that only shares the name, unlike the platform, where
        // rows share the collection's row type.
        DynamicObject row = new DynamicObject(getDynamicObjectType().isEmpty() ? new DynamicObjectType("") : new DynamicObjectType(getDynamicObjectType().getName()));
        add(row);
        return row;
    }
}
