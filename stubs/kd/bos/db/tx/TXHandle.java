// Stand-in for the Kingdee platform's TXHandle: a transaction on the in-memory store; marked for rollback,
// closing it puts the store back as it was when it began.
package kd.bos.db.tx;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class TXHandle implements AutoCloseable {

    private final Map<String, List<DynamicObject>> snapshot = new LinkedHashMap<>();
    private boolean rollback;

    TXHandle() {
        synchronized (Store.class) {
            Store.tables().forEach((entity, rows) -> {
                List<DynamicObject> copy = new ArrayList<>();
                rows.forEach(r -> copy.add(Store.copy(r)));
                snapshot.put(entity, copy);
            });
        }
    }

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
        if (rollback) {
            synchronized (Store.class) {
                Store.tables().clear();
                Store.tables().putAll(snapshot);
            }
        }
    }
}
