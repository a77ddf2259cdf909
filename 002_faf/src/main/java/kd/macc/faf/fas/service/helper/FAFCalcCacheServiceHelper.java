package kd.macc.faf.fas.service.helper;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoException;
import kd.bos.algo.CachedDataSet;
import kd.macc.faf.cache.DistributeCache;
import kd.macc.faf.cache.IDataCacheModule;
import kd.macc.faf.common.FAFSystemParamHelper;
import kd.macc.faf.constant.FAFCommonConstans;
import kd.macc.faf.fas.index.model.FAFIndex;

/**
 * 指标计算结果缓存：按指标和决定结果的参数记下结果集的缓存 id（分布式缓存），结果集本身由 Algo 缓存到其时限。
 * 是否缓存由应用参数“use_culccache”决定。
 */
public class FAFCalcCacheServiceHelper {

    private static final String KEY_PREFIX = FAFCommonConstans.KEY_PREFIX_PA_CACHE + "fasindex|";

    public static boolean isCacheCalc(FAFIndex fasIndex) {
        return Boolean.TRUE.equals(FAFSystemParamHelper.useCalcCache());
    }

    /**
     * @return 从现在到明天零点的毫秒数
     */
    public static long todayRemainMillis() {
        LocalDateTime now = LocalDateTime.now();
        return Duration.between(now, LocalDate.now().plusDays(1).atStartOfDay()).toMillis();
    }

    /**
     * @return 指标、请求来源、分组与比较类型、过滤条件确定的缓存键
     */
    public static String getCacheKey(FAFIndex fasIndex) {
        String filters = fasIndex.getParamsQFilters().stream().map(String::valueOf).collect(Collectors.joining(","));
        return KEY_PREFIX + fasIndex.getPkValue() + '|' + fasIndex.getRequestSource() + '|' + fasIndex.getParamsKey() + '|' + filters;
    }

    /**
     * @return 缓存的结果（rowMeta、cacheId、cacheKey）；没有或结果集已失效时为 null
     */
    public static Map<String, Object> loadCache(FAFIndex fasIndex) {
        String cacheKey = getCacheKey(fasIndex);
        String cacheId = cache().get(cacheKey);
        if (cacheId == null) {
            return null;
        }
        CachedDataSet cachedDataSet;
        try {
            cachedDataSet = Algo.getCacheDataSet(cacheId);
        } catch (AlgoException expired) {
            clearCache(cacheKey);
            return null;
        }
        Map<String, Object> result = new LinkedHashMap<>(4);
        result.put("rowMeta", cachedDataSet.getRowMeta());
        result.put("cacheId", cacheId);
        result.put("cacheKey", cacheKey);
        return result;
    }

    public static void saveCache(FAFIndex fasIndex, Map<String, Object> result) {
        if (result != null && result.get("cacheId") != null) {
            cache().put(getCacheKey(fasIndex), (String) result.get("cacheId"));
        }
    }

    public static void clearCache(FAFIndex fasIndex) {
        clearCache(getCacheKey(fasIndex));
    }

    public static void clearCache(String cacheKey) {
        cache().remove(cacheKey);
    }

    private static DistributeCache cache() {
        return DistributeCache.getCache(IDataCacheModule.FAF);
    }
}
