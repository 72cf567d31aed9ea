// Stand-in for the Kingdee platform's JSONUtils: JSON text of objects and back, through fastjson.
package kd.bos.util;

import java.io.IOException;
import java.util.Collection;

import com.alibaba.fastjson.JSON;

public class JSONUtils {

    public static String toString(Object obj) throws IOException {
        return JSON.toJSONString(obj);
    }

    public static <T> T cast(String json, Class<T> type) throws IOException {
        return JSON.parseObject(json, type);
    }

    /** A collection of the element type from a JSON array. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static <T> T cast(String json, Class<? extends Collection> collectionType, Class<?> elementType) throws IOException {
        return (T) JSON.parseArray(json, elementType);
    }
}
