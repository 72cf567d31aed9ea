// Stand-in for the Kingdee platform's GetConstValue: a constant value.
package kd.bos.service.botp.convert.getvaluemode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.service.botp.convert.var.IVariableMode;

public class GetConstValue implements IGetValueMode {

    private final Object constValue;

    public GetConstValue(Object constValue) {
        this.constValue = constValue;
    }

    public Object getConstValue() {
        return constValue;
    }

    @Override
    public List<IVariableMode> getVars() {
        return new ArrayList<>();
    }

    @Override
    public Object getValue(Map<String, DynamicProperty> fieldPropertys, DynamicObject row) {
        return constValue;
    }
}
