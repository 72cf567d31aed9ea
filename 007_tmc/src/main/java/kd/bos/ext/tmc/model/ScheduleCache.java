/*
 * Thin string wrapper over the platform's distributed sessionless cache in the tmc region; get
 * casts whatever is stored there to String.
 */
package kd.bos.ext.tmc.model;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * 调度缓存：存放于分布式缓存的 tmc 区域
 */
public class ScheduleCache {

    private static final String REGION = "tmc";

    /**
     * Obtained once per instance, and every instance points at the same region, so values put
     * through one are seen by the others.
     */
    private final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION);

    public String get(String key) {
        return (String) cache.get(key);
    }

    public void put(String key, String value) {
        cache.put(key, value);
    }

    public void remove(String key) {
        cache.remove(key);
    }
}
