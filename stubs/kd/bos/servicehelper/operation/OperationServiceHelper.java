// Stand-in for the Kingdee platform's OperationServiceHelper: runs an entity operation with its operation plugins
// and validators (kd.bos.host.Operations) and returns which bills were done and the errors.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.HostLog;
import kd.bos.host.Operations;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operateKey, String entity, DynamicObject[] objs, OperateOption option) {
        OperationResult result = Operations.run(operateKey, entity, objs);
        HostLog.record("operation " + operateKey + " " + entity + ": " + result);
        return result;
    }

    /** The bills are given by id (or as bills), loaded from the store. */
    public static OperationResult executeOperate(String operateKey, String entity, Object[] pks, OperateOption option) {
        List<DynamicObject> objs = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = pk instanceof DynamicObject ? (DynamicObject) pk : BusinessDataServiceHelper.loadSingle(pk, entity);
            if (obj != null) {
                objs.add(obj);
            }
        }
        return executeOperate(operateKey, entity, objs.toArray(new DynamicObject[0]), option);
    }
}
