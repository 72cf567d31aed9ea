// Stand-in for the Kingdee platform's ComboProp: a drop-down field, its value the item's.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class ComboProp extends DynamicSimpleProperty {

    public ComboProp() {
        this(null);
    }

    public ComboProp(String name) {
        super(name, String.class, null);
    }
}
