// Stand-in for the Kingdee platform's CloneUtils: a deep copy of a data entity through its entries, optionally
// without the primary keys (of the object and of its entry rows); references stay shared.
package kd.bos.dataentity.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class CloneUtils {

    private final boolean clearPrimaryKeyValue;

    /**
     * onlyDbProperty is ignored here, so every property is copied, unlike the platform.
     */
    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(Object dataEntity) {
        DynamicObject src = (DynamicObject) dataEntity;
        DynamicObject dst = new DynamicObject(new DynamicObjectType(src.getDynamicObjectType().getName()));
        for (Map.Entry<String, Object> e : src.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add((DynamicObject) clone(row));
                }
                v = rows;
            }
            if (!(clearPrimaryKeyValue && "id".equals(e.getKey()))) {
                dst.set(e.getKey(), v);
            }
        }
        return dst;
    }
}
