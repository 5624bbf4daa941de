// Stand-in for the Kingdee platform's CacheFactory: in-process local and shared caches by region and the temp-file cache.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private final Map<String, LocalMemoryCache> localCaches = new ConcurrentHashMap<>();

    private final TempFileCache tempFileCache = new TempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public LocalMemoryCache getOrCreateLocalMemoryCache(String region) {
        return localCaches.computeIfAbsent(region, r -> new LocalMemoryCache());
    }

    private final Map<String, DistributeSessionlessCache> distributeCaches = new ConcurrentHashMap<>();

    /**
     * Each region lives in this process only, unlike the platform's distributed cache, which
     * servers share.
     */
    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return distributeCaches.computeIfAbsent(region, r -> new DistributeSessionlessCache());
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }
}
