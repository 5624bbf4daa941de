// Stand-in for the Kingdee platform's kd.bos.util.CollectionUtils: emptiness of a collection.
package kd.bos.util;

import java.util.Collection;

public class CollectionUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
