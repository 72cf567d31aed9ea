// Stand-in for the Kingdee platform's DynamicObjectSerializeUtil: data entities of a type as one text
// (a JSON array of DataEntitySerializer texts).
package kd.bos.servicehelper.util;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.DataEntitySerializer;

public class DynamicObjectSerializeUtil {

    /** The data entities of the text serialize wrote, read as objects of the type. */
    public static Object[] deserialize(String text, DynamicObjectType type) {
        JSONArray array = JSONArray.parseArray(text);
        Object[] dataEntities = new Object[array.size()];
        for (int i = 0; i < dataEntities.length; i++) {
            String one = array.getString(i);
            dataEntities[i] = one == null ? null : DataEntitySerializer.deSerializerFromString(one, type);
        }
        return dataEntities;
    }

    public static String serialize(Object[] dataEntities, DynamicObjectType type) {
        JSONArray array = new JSONArray();
        for (Object dataEntity : dataEntities) {
            array.add(dataEntity == null ? null : DataEntitySerializer.serializerToString(dataEntity));
        }
        return array.toJSONString();
    }
}
