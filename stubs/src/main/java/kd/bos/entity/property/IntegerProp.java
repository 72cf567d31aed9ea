// Stand-in for the Kingdee platform's IntegerProp: an integer field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class IntegerProp extends DynamicSimpleProperty {

    public IntegerProp(String name) {
        super(name, Integer.class, 0);
    }
}
