// Stand-in for the Kingdee platform's DB: raw SQL on the route's in-memory H2 database (kd.bos.host.HostDb),
// and ids from the host's counter.
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import kd.bos.host.HostDb;
import kd.bos.host.Store;

public class DB {

    public static long genLongId(String tableName) {
        return Store.nextId();
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.nextId();
        }
        return ids;
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        synchronized (HostDb.class) {
            try (PreparedStatement ps = HostDb.connection(route.getRouteKey()).prepareStatement(sql)) {
                for (Object[] params : paramsList) {
                    HostDb.bind(ps, params);
                    ps.addBatch();
                }
                return ps.executeBatch();
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }
}
