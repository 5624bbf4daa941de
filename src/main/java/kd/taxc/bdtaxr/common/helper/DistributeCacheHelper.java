/*
 * Wraps the platform's distributed cache under the shared region taxc for simple cross-node locks
 * and flags.
 */
package kd.taxc.bdtaxr.common.helper;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * 分布式缓存：税务云共用区域，用作跨节点的简单锁与标记
 */
public class DistributeCacheHelper {

    private static final String REGION = "taxc";

    private DistributeCacheHelper() {
    }

    private static DistributeSessionlessCache cache() {
        // All keys share the one region, so callers must build keys unique enough to avoid
        // clashing with other features.
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION);
    }

    public static String get(String key) {
        return cache().get(key);
    }

    /**
     * @param timeout 有效秒数
     */
    public static void put(String key, String value, int timeout) {
        // The entry expires after timeout seconds, which lets a lock free itself even if remove is
        // never called.
        cache().put(key, value, timeout);
    }

    public static void remove(String key) {
        cache().remove(key);
    }
}
