// Stand-in for the Kingdee platform's AmountProp: an amount (decimal) field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class AmountProp extends DecimalProp {

    public AmountProp(String name) {
        super(name);
    }
}
