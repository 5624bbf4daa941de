/*
 * Returns the platform's local memory cache for a region, creating it on first request; unlike
 * DistributeCacheHelper, no region is fixed.
 */
package kd.taxc.bdtaxr.common.helper;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;

/**
 * 本地内存缓存：按区域取平台的本地缓存
 */
public class LocalMemoryCacheHelper {

    private LocalMemoryCacheHelper() {
    }

    public static LocalMemoryCache getLocalCache(String region) {
        return CacheFactory.getCommonCacheFactory().getOrCreateLocalMemoryCache(region);
    }
}
