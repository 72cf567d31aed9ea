/*
 * Hands out one DistributeCache per CacheModule, created on first request and reused for the life
 * of the process.
 */
package kd.bos.ext.fi.ai.dap.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.CacheFactory;

/**
 * DAP 缓存工具：按模块获取分布式缓存
 */
public class CacheHelper {

    private static final Map<CacheModule, DistributeCache> CACHES = new ConcurrentHashMap<>(8);

    public static DistributeCache getDistributeCache(CacheModule module) {
        // computeIfAbsent on ConcurrentHashMap creates at most one wrapper per module, even when
        // the first calls run concurrently.
        return CACHES.computeIfAbsent(module, m -> new DistributeCache(
                CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(m.getRegion())));
    }
}
