// Stand-in for the Kingdee platform's TextProp: a text field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class TextProp extends DynamicSimpleProperty {

    public TextProp() {
        this(null);
    }

    public TextProp(String name) {
        super(name, String.class, null);
    }
}
