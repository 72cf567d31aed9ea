/*
 * Compares two instants by calendar date in the JVM's default time zone; a null on either side
 * gives false.
 */
package kd.bos.ext.tmc.utils;

import java.time.ZoneId;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtil {

    private DateUtil() {
    }

    /**
     * 两个时刻是否同一天
     */
    public static boolean isSameDay(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return false;
        }
        ZoneId zone = ZoneId.systemDefault();
        return date1.toInstant().atZone(zone).toLocalDate().equals(date2.toInstant().atZone(zone).toLocalDate());
    }
}
