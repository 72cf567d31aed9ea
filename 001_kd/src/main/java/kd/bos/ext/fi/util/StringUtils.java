/*
 * Null-safe emptiness check; whitespace-only strings count as not empty.
 */
package kd.bos.ext.fi.util;

/**
 * 字符串工具类
 */
public class StringUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
