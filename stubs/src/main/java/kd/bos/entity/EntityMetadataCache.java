// Stand-in for the Kingdee platform's EntityMetadataCache: the entity types by number.
// A number asked for the first time gets a new type that grows as values are set.
package kd.bos.entity;

import java.util.Collection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.botp.runtime.TableDefine;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private static final Map<String, List<Map<String, Object>>> OPERATIONS = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityNumber) {
        return TYPES.computeIfAbsent(entityNumber, MainEntityType::new);
    }

    /** The host registers the type of an entity (a base data, a query object, ...): the stand-in's setter. */
    public static void registerDataEntityType(MainEntityType type) {
        TYPES.put(type.getName(), type);
    }

    /** The host registers an operation of an entity (its key, type, ...): the stand-in's setter. */
    public static void registerDataEntityOperate(String entityNumber, Map<String, Object> operation) {
        OPERATIONS.computeIfAbsent(entityNumber, k -> new ArrayList<>()).add(operation);
    }

    /** The operations of an entity, each a map of its key, type and the like; null when it has none. */
    public static List<Map<String, Object>> getDataEntityOperate(String entityNumber) {
        return OPERATIONS.get(entityNumber);
    }

    public static Map<String, Object> getDataEntityOperate(String entityNumber, String operationKey) {
        List<Map<String, Object>> operations = OPERATIONS.get(entityNumber);
        if (operations != null) {
            for (Map<String, Object> operation : operations) {
                if (operationKey.equals(operation.get("key"))) {
                    return operation;
                }
            }
        }
        return null;
    }

    /** The type of an entity with the fields an operation loads; the stand-in's types keep all their fields. */
    public static MainEntityType getSubDataEntityType(String entityNumber, Collection<String> properties) {
        return getDataEntityType(entityNumber);
    }

    /** The BOTP table of an entity's entry: the stand-in keeps one table per entity, whichever entry is named. */
    public static TableDefine loadTableDefine(String entityNumber, String entityKey) {
        return TableDefine.of(entityNumber);
    }
}
