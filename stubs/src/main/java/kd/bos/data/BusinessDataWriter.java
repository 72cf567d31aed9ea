// Stand-in for the Kingdee platform's BusinessDataWriter: saves data entities to the in-memory store.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.DataStore;

public class BusinessDataWriter {

    public static Object[] save(DynamicObjectType type, Object[] dataEntities) {
        DynamicObject[] objs = new DynamicObject[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            objs[i] = (DynamicObject) dataEntities[i];
        }
        return DataStore.save(objs);
    }
}
