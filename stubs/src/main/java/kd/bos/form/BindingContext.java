// Stand-in for the Kingdee platform's BindingContext: the data a control is bound to.
package kd.bos.form;

import kd.bos.dataentity.entity.DynamicObject;

public class BindingContext {

    private final DynamicObject dataEntity;

    public BindingContext(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }
}
