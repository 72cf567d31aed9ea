// Stand-in for the Kingdee platform's BusinessDataReader: loads stored bills of a type by primary key, in the
// order of the keys given, from the in-memory store.
package kd.bos.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataReader {

    public static DynamicObject[] load(Object[] pkArray, DynamicObjectType type, Boolean loadReferenceData) {
        Map<String, DynamicObject> byPk = new LinkedHashMap<>();
        for (DynamicObject obj : DataStore.select(type.getName(),
                new QFilter("id", "in", Arrays.asList(pkArray)).toArray())) {
            byPk.put(String.valueOf(obj.getPkValue()), obj);
        }
        List<DynamicObject> loaded = new ArrayList<>(pkArray.length);
        for (Object pk : pkArray) {
            DynamicObject obj = byPk.remove(String.valueOf(pk));
            if (obj != null) {
                loaded.add(obj);
            }
        }
        return loaded.toArray(new DynamicObject[0]);
    }
}
