/*
 * Keeps each request's ExcuteCacheInfo as JSON in a shared distributed cache, under the key
 * "request_execute:" followed by the request id. save reads the stored record, merges the caller's
 * partial update into it, recomputes progress and writes the record back. getCache returns the
 * stored record or a fresh one, and remove deletes it. Because save and remove are static
 * synchronized, they are serialized only within one JVM.
 */
package kd.macc.faf.bservice;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.macc.faf.cache.DistributeCache;
import kd.macc.faf.cache.IDataCacheModule;

/**
 * 任务执行中的缓存信息，主要用来动态显示正在执行的计算任务过程的滚动信息
 */
public class ExecuteCache {
    /**
     * One cache instance serves every request; the request id in the key separates their records.
     */
    private final static DistributeCache cache = DistributeCache.getCache(IDataCacheModule.FAF);
    private final String requestId;
    private ExcuteCacheInfo info;

    private ExecuteCache(String requestId) {
        this.requestId = requestId;
    }

    public static ExcuteCacheInfo getCache(String requestId) {
        return new ExecuteCache(requestId).getCache();
    }

    public static synchronized void remove(String requestId) {
        cache.remove(String.format("request_execute:%s", requestId));
    }

    public static synchronized void save(String requestId, ExcuteCacheInfo mCache) {
        ExcuteCacheInfo cacheInfo = getCache(requestId);
        cacheInfo.setTaskCount(mCache.getTaskCount());//总任务数
        cacheInfo.setMessage(mCache.getMessage());
        cacheInfo.setErroMessage(mCache.getErroMessage());//错误信息
        cacheInfo.setTipMessage(mCache.getTipMessage());//提示信息
        // The lists are appended, not replaced, so each save should pass only entries added since
        // the previous save; an entry passed again is stored twice.
        cacheInfo.getSuccessList().addAll(mCache.getSuccessList());//成功列表
        cacheInfo.getFailList().addAll(mCache.getFailList());//失败列表
        // Progress is first recomputed from the merged lists, then replaced by the caller's
        // progress if that is nonzero.
        cacheInfo.refreshProgress();//进度
        cacheInfo.setProgress(mCache.getProgress());
        String jsonString = SerializationUtils.toJsonString(cacheInfo);
        cache.put(String.format("request_execute:%s", requestId), jsonString);
    }

    private ExcuteCacheInfo getCache() {
        if (info == null) {
            // The record is memoized per instance, but every static getCache call builds a new
            // instance, so each call reads the cache again.
            String cache_json = cache.get(String.format("request_execute:%s", requestId));
            if (StringUtils.isNotEmpty(cache_json)) {
                info = SerializationUtils.fromJsonString(cache_json, ExcuteCacheInfo.class);
            } else {
                info = new ExcuteCacheInfo();
                info.setRequestId(requestId);
            }
        }
        return info;
    }
}
