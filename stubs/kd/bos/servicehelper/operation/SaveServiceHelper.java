// Stand-in for the Kingdee platform's SaveServiceHelper: objects written to the in-memory store by their type's name;
// save returns the saved objects (ids set).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostLog;
import kd.bos.host.Store;

public class SaveServiceHelper {

    public static DynamicObject[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            String entity = obj.getDynamicObjectType().getName();
            Store.save(entity, obj);
            HostLog.record("saved " + entity + " id=" + obj.getPkValue());
        }
        return objs;
    }

    public static DynamicObject[] save(kd.bos.dataentity.metadata.IDataEntityType type, Object[] objs) {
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

    /** The save operation of the entity, with its operation plugins. */
    public static kd.bos.entity.operate.result.OperationResult saveOperate(String operateKey, String entity,
            DynamicObject[] objs, kd.bos.dataentity.OperateOption option) {
        return OperationServiceHelper.executeOperate(operateKey, entity, objs, option);
    }
}
