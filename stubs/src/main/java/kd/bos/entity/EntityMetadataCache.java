// Stand-in for the Kingdee platform's EntityMetadataCache: the entity types by number.
// The host registers a type with register(); a number not registered gets a new type that grows as values are set.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityNumber) {
        return TYPES.computeIfAbsent(entityNumber, MainEntityType::new);
    }

    public static void register(MainEntityType type) {
        TYPES.put(type.getName(), type);
    }
}
