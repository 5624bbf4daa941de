// Stand-in for the Kingdee platform's SaveServiceHelper: objects written to the in-memory store by their type's name.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostLog;
import kd.bos.host.Store;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objs) {
        Object[] ids = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            String entity = objs[i].getDynamicObjectType().getName();
            Store.save(entity, objs[i]);
            ids[i] = objs[i].getPkValue();
            HostLog.record("saved " + entity + " id=" + ids[i]);
        }
        return ids;
    }

    public static Object[] save(kd.bos.dataentity.metadata.IDataEntityType type, Object[] objs) {
        DynamicObject[] arr = new DynamicObject[objs.length];
        for (int i = 0; i < objs.length; i++) {
            arr[i] = (DynamicObject) objs[i];
        }
        return save(arr);
    }

    public static void update(DynamicObject[] objs) {
        save(objs);
    }

    public static void update(DynamicObject obj) {
        save(new DynamicObject[]{obj});
    }
}
