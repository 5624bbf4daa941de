/*
 * Builds DynamicObjects from alternating name/value arguments, saves them through Store, resolves
 * references to stored rows and wraps rows into entry collections.
 */
package kd.taxc.bdtaxr.common.testdata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;

/** Test data: rows built from name/value pairs, saved in the stand-in store. */
public final class Rows {

    private Rows() {
    }

    public static DynamicObject row(String entity, Object... kv) {
        DynamicObject row = new DynamicObject(new DynamicObjectType(entity));
        // Arguments alternate name, value, name, value. An odd count fails with
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < kv.length; i += 2) {
            row.set((String) kv[i], kv[i + 1]);
        }
        return row;
    }

    public static DynamicObject save(String entity, Object... kv) {
        return Store.save(entity, row(entity, kv));
    }

    /**
     * Returns the stored row when one exists. Otherwise it returns a detached row that carries
     * only the id, so a reference can be taken before its target is saved.
     */
    public static DynamicObject ref(String entity, Object id) {
        DynamicObject found = Store.byId(entity, id);
        return found != null ? found : row(entity, "id", id);
    }

    /**
     * Keeps the argument order, and the tests compare results in that order.
     */
    public static DynamicObjectCollection entry(DynamicObject... rows) {
        DynamicObjectCollection entry = new DynamicObjectCollection();
        for (DynamicObject r : rows) {
            entry.add(r);
        }
        return entry;
    }
}
