/*
 * Reads a named switch from JVM system properties, returning null when it is unset.
 */
package kd.bos.ext.fi.plugin.ArApConvert.util;

/**
 * 标准产品开关配置：按名称读取，未配置为null（取各调用处的默认值）
 */
public class StdConfig {

    public static String get(String key) {
        return System.getProperty(key);
    }
}
