/*
 * Joins field names with commas, e.g. "id", "name" gives "id,name".
 */
package kd.bos.ext.fi.fa.business.util;

/**
 * 单据工具类
 */
public class BillUtil {

    /**
     * 以逗号连接字段名，用作查询字段
     */
    public static String comma(String... fields) {
        return String.join(",", fields);
    }
}
