/*
 * Wraps fastjson behind one shared instance that owns its own SerializeConfig and ParserConfig.
 * Custom serializers registered on it therefore apply to every later toJSONString and parse call,
 * including the static fromJsonString and toJsonString shortcuts. The Base64 methods bypass these
 * configs and delegate to SerializationUtils.
 */
package kd.bos.ext.fi.ai.v2.fah;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;

public class FahSerializeHelper {
    private final SerializeConfig serializeConfig;
    private final ParserConfig parserConfig;

    /**
     * Eagerly created singleton; the private constructor keeps every caller on these same configs.
     */
    private static final FahSerializeHelper _instance = new FahSerializeHelper();

    private FahSerializeHelper() {
        serializeConfig = new SerializeConfig();
        parserConfig = new ParserConfig();
    }

    public static FahSerializeHelper getInstance() {
        return _instance;
    }

    public void registerDefaultCustomSerializer(Class clazz, ObjectSerializer customSerializer,
                                                ObjectDeserializer customDeserializer) {
        // Either half may be null, so a type can get only a serializer or only a deserializer.
        if (customSerializer != null) {
            this.serializeConfig.put(clazz, customSerializer);
        }
        if (customDeserializer != null) {
            this.parserConfig.putDeserializer(clazz, customDeserializer);
        }
    }

    public String toJSONString(Object data, boolean prettyFormat) {
        // Null data gives null rather than the text null; transient fields are skipped in both
        // pretty and compact output.
        if (data == null) {
            return null;
        }
        if (prettyFormat) {
            return JSON.toJSONString(data, this.serializeConfig, SerializerFeature.PrettyFormat,
                    SerializerFeature.SkipTransientField);
        } else {
            return JSON.toJSONString(data, this.serializeConfig, SerializerFeature.SkipTransientField);
        }
    }
    public String toJSONString(Object data) {
        return toJSONString(data, false);
    }

    public <T> T parse(String content, Class<T> clazz) {
        // Empty content or a missing target type returns null instead of throwing.
        if (StringUtils.isEmpty(content) || clazz == null) {
            return null;
        }
        return JSON.parseObject(content, clazz, this.parserConfig);
    }

    public static <T> T fromJsonString(String content, Class<T> classType) {
        return _instance.parse(content, classType);
    }

    public static String toJsonString(Object data) {
        return _instance.toJSONString(data);
    }

    public String serializeToBase64(Object data) {
        return SerializationUtils.serializeToBase64(data);
    }
    public <T> T deSerializeFromBase64(String base64String) {
        return (T) SerializationUtils.deSerializeFromBase64(base64String);
    }

    public InputStream getJsonInputStream(Object data) {
        // The bytes are the UTF-8 encoding of the compact JSON form.
        return new ByteArrayInputStream(this.toJSONString(data).getBytes(StandardCharsets.UTF_8));
    }

}
