// Stand-in for the Kingdee platform's OperationServiceHelper: runs an entity operation on the store (save writes
// the rows, delete removes them) and returns which rows were done.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operateKey, String entity, DynamicObject[] objs, OperateOption option) {
        OperationResult result = new OperationResult();
        switch (operateKey) {
            case "save":
                for (DynamicObject saved : SaveServiceHelper.save(objs)) {
                    result.getSuccessPkIds().add(saved.getPkValue());
                }
                break;
            case "delete":
                for (DynamicObject obj : objs) {
                    DeleteServiceHelper.delete(entity, new QFilter[]{new QFilter("id", "=", obj.getPkValue())});
                    result.getSuccessPkIds().add(obj.getPkValue());
                }
                break;
            default:
                throw new KDBizException("operation not supported: " + operateKey);
        }
        return result;
    }
}
