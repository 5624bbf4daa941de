// Stand-in for the Kingdee platform's DBServiceHelper: new ids from the host's counter.
package kd.bos.servicehelper;

import kd.bos.db.DB;

public class DBServiceHelper {

    public static long[] genLongIds(String entity, int count) {
        return DB.genLongIds(entity, count);
    }
}
