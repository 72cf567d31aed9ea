package kd.bos.ext.fi.ai.dap.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 构建凭证本地（进程内）缓存：单据配置、单据表名、服务应用等
 */
public class DapBuildVoucherLocalCache {

    private static final Map<LocalCacheKey, Object> CACHE = new ConcurrentHashMap<>(16);

    public static <T> T get(LocalCacheKey key, Class<T> clazz) {
        Object value = CACHE.get(key);
        return clazz.isInstance(value) ? clazz.cast(value) : null;
    }

    public static void put(LocalCacheKey key, Object value) {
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
