// Stand-in for the Kingdee platform's LongProp: a long integer field (a primary key); 0 and no value are empty.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.validate.IValidatorHanlder;
import kd.bos.entity.validate.IValueComparator;

public class LongProp extends kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty implements IValidatorHanlder {

    public LongProp(String name) {
        super(name, Long.class, 0L);
    }

    /** refId: the property that holds the id of a base data field (named by who adds it). */
    public LongProp(boolean refId) {
        this((String) null);
    }

    @Override
    public IValueComparator getValueComparator() {
        return value -> value == null || "".equals(value.toString().trim()) || "0".equals(value.toString().trim());
    }
}
