// Stand-in for the Kingdee platform's MetadataDao: design metadata by id and number.
// The host holds the metadata: registerMeta is the stand-in's setter, no platform call.
package kd.bos.metadata.dao;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MetadataDao {

    private static final Map<String, String> IDS = new ConcurrentHashMap<>();

    private static final Map<String, Object> METAS = new ConcurrentHashMap<>();

    public static void registerMeta(String id, String number, MetaCategory category, Object meta) {
        IDS.put(category + "/" + number, id);
        METAS.put(category + "/" + id, meta);
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        return IDS.get(category + "/" + number);
    }

    public static Object readMeta(String id, MetaCategory category) {
        return METAS.get(category + "/" + id);
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        return readMeta(id, category);
    }

    /** The number of the metadata of the id, in any category; null when none is registered. */
    public static String getNumberById(String id) {
        for (Map.Entry<String, String> e : IDS.entrySet()) {
            if (e.getValue().equals(id)) {
                return e.getKey().substring(e.getKey().indexOf('/') + 1);
            }
        }
        return null;
    }
}
