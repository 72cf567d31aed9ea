// Stand-in for the Kingdee platform's IDataModel: the data of a form, one DynamicObject of its entity.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataModel {

    DynamicObject getDataEntity();

    Object getValue(String name);

    void setValue(String name, Object value);
}
