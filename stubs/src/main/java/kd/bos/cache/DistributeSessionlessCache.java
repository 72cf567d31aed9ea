// Stand-in for the Kingdee platform's DistributeSessionlessCache: a map shared by the whole process.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {

    /**
     * Per process here; the platform's is shared across servers.
     */
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    /** The value kept under the key, as the type the caller reads it as. */
    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) values.get(key);
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public void remove(String key) {
        values.remove(key);
    }

    /** Adds the values to the list kept under the key. */
    @SuppressWarnings("unchecked")
    public void addList(String key, String[] items) {
        ((java.util.List<String>) values.computeIfAbsent(key, k -> new java.util.concurrent.CopyOnWriteArrayList<String>()))
                .addAll(java.util.Arrays.asList(items));
    }
}
