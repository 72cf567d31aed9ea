// Stand-in for the Kingdee platform's EntityMetadata: the entity items of a design metadata, the root first.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

public class EntityMetadata {

    private final List<Entity> items = new ArrayList<>();

    public List<Entity> getItems() {
        return items;
    }

    public Entity getRootEntity() {
        return items.isEmpty() ? null : items.get(0);
    }
}
