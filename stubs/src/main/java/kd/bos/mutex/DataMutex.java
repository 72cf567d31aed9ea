// Stand-in for the Kingdee platform's DataMutex: locks on data objects, in-process (one lock table for the JVM).
// A lock is held by data object id, group and entity; a second require of a held lock fails until it is released.
package kd.bos.mutex;

import java.io.Closeable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataMutex implements Closeable {

    private static final Map<String, String> LOCKS = new ConcurrentHashMap<>();

    public static DataMutex create() {
        return new DataMutex();
    }

    public boolean require(String dataObjId, String groupId, String entityKey, String operationKey, boolean isStrict) {
        return LOCKS.putIfAbsent(key(dataObjId, groupId, entityKey), operationKey) == null;
    }

    /** Requires each lock; answers by data object id whether it was had. */
    public Map<String, Boolean> batchrequire(List<Map<String, Object>> requireParams) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (Map<String, Object> param : requireParams) {
            String id = String.valueOf(param.get("dataObjId"));
            result.put(id, require(id, (String) param.get("groupId"), (String) param.get("entityKey"),
                    (String) param.get("operationKey"), Boolean.TRUE.equals(param.get("isStrict"))));
        }
        return result;
    }

    public Map<String, Boolean> batchRelease(List<Map<String, Object>> releaseParams) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (Map<String, Object> param : releaseParams) {
            String id = String.valueOf(param.get("dataObjId"));
            result.put(id, LOCKS.remove(key(id, (String) param.get("groupId"), (String) param.get("entityKey"))) != null);
        }
        return result;
    }

    /** Releases the locks of the data object and entity that the operation holds, in any group. */
    public boolean release(String dataObjId, String entityKey, String operationKey) {
        return LOCKS.entrySet().removeIf(e -> e.getKey().startsWith(dataObjId + "|") && e.getKey().endsWith("|" + entityKey)
                && e.getValue().equals(operationKey));
    }

    /** Whether a lock is held (for the host). */
    public static boolean isLocked(String dataObjId, String groupId, String entityKey) {
        return LOCKS.containsKey(key(dataObjId, groupId, entityKey));
    }

    private static String key(String dataObjId, String groupId, String entityKey) {
        return dataObjId + "|" + groupId + "|" + entityKey;
    }

    /** Closing keeps the locks (they are released by batchRelease or release); as Closeable, it may throw. */
    @Override
    public void close() throws java.io.IOException {
    }
}
