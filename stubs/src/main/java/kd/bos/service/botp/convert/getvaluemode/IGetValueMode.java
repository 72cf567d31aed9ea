// Stand-in for the Kingdee platform's IGetValueMode: how a value is got from a source row, and the variables it reads.
package kd.bos.service.botp.convert.getvaluemode;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.service.botp.convert.var.IVariableMode;

public interface IGetValueMode {

    List<IVariableMode> getVars();

    Object getValue(Map<String, DynamicProperty> fieldPropertys, DynamicObject row);
}
