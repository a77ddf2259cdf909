// Stand-in for the Kingdee Cosmic platform's CacheFactory: hands out the process's caches (maps in memory).
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();
    private final TempFileCache tempFileCache = new TempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache() {
        return getDistributeSessionlessCache("default");
    }

    /** One cache per region name. */
    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return regions.computeIfAbsent(region, r -> new DistributeSessionlessCache());
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }
}
