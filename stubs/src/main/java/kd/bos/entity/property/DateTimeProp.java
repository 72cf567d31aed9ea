// Stand-in for the Kingdee platform's DateTimeProp: a date and time field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class DateTimeProp extends DynamicSimpleProperty {

    public DateTimeProp() {
        this(null);
    }

    public DateTimeProp(String name) {
        super(name, java.util.Date.class, null);
    }
}
