// Stand-in for the Kingdee platform's DataEntitySerializer: a data entity as text and back, through fastjson.
// Each value keeps its kind (reference, entry rows, date, decimal, long) so that it reads back the same.
package kd.bos.dataentity.serialization;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class DataEntitySerializer {

    public static String serializerToString(Object dataEntity) {
        return JSON.toJSONString(write((DynamicObject) dataEntity));
    }

    public static Object deSerializerFromString(String text, DynamicObjectType type) {
        return read(JSON.parseObject(text), type);
    }

    private static Map<String, Object> write(DynamicObject obj) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            values.put(e.getKey(), writeValue(e.getValue()));
        }
        return values;
    }

    private static Object writeValue(Object value) {
        Map<String, Object> tagged = new LinkedHashMap<>();
        if (value instanceof DynamicObjectCollection) {
            List<Object> rows = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                rows.add(write(row));
            }
            tagged.put("rows", rows);
        } else if (value instanceof DynamicObject) {
            tagged.put("ref", ((DynamicObject) value).getDataEntityType().getName());
            tagged.put("values", write((DynamicObject) value));
        } else if (value instanceof Date) {
            tagged.put("date", ((Date) value).getTime());
        } else if (value instanceof BigDecimal) {
            tagged.put("decimal", value.toString());
        } else if (value instanceof Long) {
            tagged.put("long", value.toString());
        } else {
            return value;
        }
        return tagged;
    }

    private static DynamicObject read(JSONObject values, DynamicObjectType type) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object value = e.getValue();
            if (value instanceof JSONObject && ((JSONObject) value).containsKey("rows")) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
                for (Object row : ((JSONObject) value).getJSONArray("rows")) {
                    rows.add(read((JSONObject) row, rows.getDynamicObjectType()));
                }
                continue;
            }
            obj.set(e.getKey(), readValue(value));
        }
        return obj;
    }

    private static Object readValue(Object value) {
        if (!(value instanceof JSONObject)) {
            return value instanceof JSONArray ? new ArrayList<>((JSONArray) value) : value;
        }
        JSONObject tagged = (JSONObject) value;
        if (tagged.containsKey("ref")) {
            return read(tagged.getJSONObject("values"), EntityMetadataCache.getDataEntityType(tagged.getString("ref")));
        }
        if (tagged.containsKey("date")) {
            return new Date(tagged.getLongValue("date"));
        }
        if (tagged.containsKey("decimal")) {
            return new BigDecimal(tagged.getString("decimal"));
        }
        return Long.valueOf(tagged.getString("long"));
    }

    /** A data entity as text: a DynamicObject as above, another data entity (an OperationResult) as its bean. */
    public static String serializerToString(Object dataEntity, DataEntitySerializerOption option) {
        return dataEntity instanceof DynamicObject ? serializerToString(dataEntity) : JSON.toJSONString(dataEntity);
    }

    public static Object deSerializerFromString(String text, kd.bos.dataentity.metadata.IDataEntityType type) {
        if (type instanceof DynamicObjectType) {
            return deSerializerFromString(text, (DynamicObjectType) type);
        }
        return JSON.parseObject(text, ((kd.bos.dataentity.metadata.clr.DataEntityType) type).getObjectClass());
    }
}
