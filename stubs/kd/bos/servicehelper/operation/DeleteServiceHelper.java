// Stand-in for the Kingdee platform's DeleteServiceHelper: rows removed from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.host.HostLog;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        int n = Store.delete(entity, filters);
        HostLog.record("deleted " + n + " from " + entity);
        return n;
    }

    public static int delete(IDataEntityType type, Object[] pks) {
        return delete(type.getName(), new QFilter[]{new QFilter("id", "in", java.util.Arrays.asList(pks))});
    }
}
