package kd.macc.faf.cache;

/**
 * 缓存模块：分布式缓存按模块划分区域，模块名即缓存区域名
 */
public enum IDataCacheModule {

    /**
     * 财务分析
     */
    FAF
}
