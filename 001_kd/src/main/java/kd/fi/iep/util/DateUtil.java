/*
 * Calendar date helpers in the JVM's default time zone: start or end of day, hour offsets and
 * same-day checks.
 */
package kd.fi.iep.util;

import java.util.Calendar;
import java.util.Date;

/**
 * 智能核算日期工具
 */
public class DateUtil {

    private DateUtil() {
    }

    /**
     * 取日期当天的开始（00:00:00.000）或结束（23:59:59.999）时刻
     */
    public static Date getDateFormat(Date date, boolean isBegin) {
        // isBegin true gives 00:00:00.000 and false gives 23:59:59.999 of the same day; a null
        // date makes setTime throw.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, isBegin ? 0 : 23);
        calendar.set(Calendar.MINUTE, isBegin ? 0 : 59);
        calendar.set(Calendar.SECOND, isBegin ? 0 : 59);
        calendar.set(Calendar.MILLISECOND, isBegin ? 0 : 999);
        return calendar.getTime();
    }

    public static Date addHourByDate(Date date, int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Negative hours move back, and calendar arithmetic rolls the day; e.g. 23:00 plus 2 hours
        // is 01:00 the next day.
        calendar.add(Calendar.HOUR_OF_DAY, hour);
        return calendar.getTime();
    }

    public static boolean isSameDay(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return false;
        }
        // Compares midnights, so 00:05 and 23:50 of one day match; either date null gives false.
        return getDateFormat(date1, true).equals(getDateFormat(date2, true));
    }
}
