/*
 * Immutable composite key for LocalCacheHelper. Two keys are equal when they have the same prefix
 * constant and their key arrays match element by element.
 */
package kd.bos.ext.fi.ai.dap.cache;

import java.util.Arrays;
import java.util.Objects;

/**
 * 本地缓存键：前缀加各级键值
 */
public class LocalCacheKey {

    private final CacheKeyPrefix prefix;

    private final Object[] keys;

    private LocalCacheKey(CacheKeyPrefix prefix, Object[] keys) {
        this.prefix = prefix;
        this.keys = keys;
    }

    public static LocalCacheKey getCacheKey(CacheKeyPrefix prefix, Object... keys) {
        // The array is cloned so that later changes to the caller's varargs array cannot alter a
        // key already in the map; a null array becomes an empty one.
        return new LocalCacheKey(prefix, keys == null ? new Object[0] : keys.clone());
    }

    public CacheKeyPrefix getPrefix() {
        return prefix;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof LocalCacheKey)) {
            return false;
        }
        LocalCacheKey other = (LocalCacheKey) obj;
        return prefix == other.prefix && Arrays.equals(keys, other.keys);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode hashes by content, in line with Arrays.equals in equals, so equal keys
        // land in the same bucket.
        return Objects.hash(prefix, Arrays.hashCode(keys));
    }

    @Override
    public String toString() {
        // Example: keys 1 and "a" print as the prefix followed by [1, a].
        return prefix + Arrays.toString(keys);
    }
}
