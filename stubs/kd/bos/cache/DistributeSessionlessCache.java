// Stand-in for the Kingdee platform's DistributeSessionlessCache: a shared key/value cache whose entries expire.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {

    private final Map<String, String> values = new ConcurrentHashMap<>();
    private final Map<String, Long> expiry = new ConcurrentHashMap<>();

    public String get(String key) {
        Long until = expiry.get(key);
        if (until != null && until < System.currentTimeMillis()) {
            remove(key);
        }
        return values.get(key);
    }

    /** Keeps the value for the given seconds. */
    public void put(String key, String value, int timeout) {
        values.put(key, value);
        expiry.put(key, System.currentTimeMillis() + timeout * 1000L);
    }

    public void remove(String key) {
        values.remove(key);
        expiry.remove(key);
    }
}
