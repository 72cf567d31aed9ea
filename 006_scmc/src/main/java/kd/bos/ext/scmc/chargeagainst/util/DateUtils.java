/*
 * Truncates a date to midnight in the JVM's default time zone, so 15:42:10.123 becomes
 * 00:00:00.000 of the same day. Null passes through as null.
 */
package kd.bos.ext.scmc.chargeagainst.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    /**
     * 日期当天的开始时间（0点）
     */
    public static Date getDayStartTime(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
