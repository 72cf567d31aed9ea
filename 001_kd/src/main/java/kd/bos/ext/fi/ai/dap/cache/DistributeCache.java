/*
 * Wraps a sessionless distributed cache so that null keys are tolerated: get returns null, and put
 * and remove do nothing.
 */
package kd.bos.ext.fi.ai.dap.cache;

import kd.bos.cache.DistributeSessionlessCache;

/**
 * DAP 分布式缓存：按模块划分区域的字符串缓存
 */
public class DistributeCache {

    private final DistributeSessionlessCache cache;

    /**
     * Package-private, so instances are obtained through CacheHelper.
     */
    DistributeCache(DistributeSessionlessCache cache) {
        this.cache = cache;
    }

    public String get(String key) {
        Object value = key == null ? null : cache.get(key);
        // Stored values come back in their toString form.
        return value == null ? null : value.toString();
    }

    public void put(String key, String value) {
        if (key != null) {
            cache.put(key, value);
        }
    }

    public void remove(String key) {
        if (key != null) {
            cache.remove(key);
        }
    }
}
