// Stand-in for the Kingdee platform's DynamicObjectSerializeUtil: data entities of a type as one text
// (a JSON array of DataEntitySerializer texts).
package kd.bos.servicehelper.util;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.DataEntitySerializer;

public class DynamicObjectSerializeUtil {

    public static String serialize(Object[] dataEntities, DynamicObjectType type) {
        JSONArray array = new JSONArray();
        for (Object dataEntity : dataEntities) {
            array.add(dataEntity == null ? null : DataEntitySerializer.serializerToString(dataEntity));
        }
        return array.toJSONString();
    }
}
