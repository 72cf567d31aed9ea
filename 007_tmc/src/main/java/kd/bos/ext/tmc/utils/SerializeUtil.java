/*
 * Typed JSON deserialization passed straight to the platform's SerializationUtils.
 */
package kd.bos.ext.tmc.utils;

import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * 序列化工具
 */
public class SerializeUtil {

    public static <T> T deserialize(String json, Class<T> clazz) {
        return SerializationUtils.fromJsonString(json, clazz);
    }
}
