// Stand-in for the Kingdee platform's IAppCache: a cache of one app.
package kd.bos.entity.cache;

public interface IAppCache {

    <T> T get(String key, Class<T> type);

    void put(String key, Object value);

    void remove(String key);
}
