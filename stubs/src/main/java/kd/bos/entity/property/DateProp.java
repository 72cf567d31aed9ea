// Stand-in for the Kingdee platform's DateProp: a date field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class DateProp extends DynamicSimpleProperty {

    public DateProp() {
        this(null);
    }

    public DateProp(String name) {
        super(name, java.util.Date.class, null);
    }
}
