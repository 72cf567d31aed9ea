// Stand-in for the Kingdee platform's LinkSetElement: the BOTP link settings of an entity, one item per entry.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

public class LinkSetElement {

    private final List<LinkSetItemElement> items = new ArrayList<>();

    public List<LinkSetItemElement> getItems() {
        return items;
    }
}
