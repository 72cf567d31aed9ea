// Stand-in for the Kingdee platform's TimeProp: a time of day field, in seconds.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class TimeProp extends DynamicSimpleProperty {

    public TimeProp() {
        this(null);
    }

    public TimeProp(String name) {
        super(name, Integer.class, null);
    }
}
