/*
 * Process-wide map from LocalCacheKey to any object, shared by all threads and kept until clear is
 * called.
 */
package kd.bos.ext.fi.ai.dap.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 本地（进程内）缓存：用户、单据类型、凭证模板等名称
 */
public class LocalCacheHelper {

    private static final Map<LocalCacheKey, Object> CACHE = new ConcurrentHashMap<>(16);

    public static <T> T get(LocalCacheKey key, Class<T> clazz) {
        Object value = CACHE.get(key);
        // A value of a type other than the requested one reads as a miss (null) instead of
        // throwing ClassCastException.
        return clazz.isInstance(value) ? clazz.cast(value) : null;
    }

    public static void put(LocalCacheKey key, Object value) {
        // ConcurrentHashMap rejects null values, so storing null removes the entry instead.
        if (value == null) {
            CACHE.remove(key);
        } else {
            CACHE.put(key, value);
        }
    }

    public static void clear() {
        CACHE.clear();
    }
}
