package kd.macc.faf.cache;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * 分布式缓存：按模块划分区域（区域名即模块名），存取字符串值，用于在取数/重算任务与界面之间传递进度和结果。
 */
public class DistributeCache {

    private final DistributeSessionlessCache cache;

    private DistributeCache(DistributeSessionlessCache cache) {
        this.cache = cache;
    }

    public static DistributeCache getCache(IDataCacheModule module) {
        return new DistributeCache(CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(module.name()));
    }

    public void put(String key, String value) {
        cache.put(key, value);
    }

    public String get(String key) {
        return cache.get(key);
    }

    public void remove(String key) {
        cache.remove(key);
    }
}
