/*
 * Static date helpers built on Calendar and SimpleDateFormat in the default time zone and locale.
 * Each method creates its own Calendar or formatter, so no state is shared between calls. The
 * helpers either snap a date to a day or month boundary, format it as text, or read its year or
 * month.
 */
package kd.bos.ext.fi.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具类
 */
public class DateUtils {

    /**
     * 取给定日期下月的第一天（零点）
     *
     * @param date 日期文本
     * @param pattern 日期格式，如 yyyy-MM-dd
     */
    public static Date getFirstDayOfNextMonth(String date, String pattern) throws ParseException {
        Calendar calendar = Calendar.getInstance();
        // Parsing throws ParseException when the text does not match the pattern, and
        // SimpleDateFormat is lenient by default, so with yyyy-MM-dd an input like 2024-13-01
        // rolls over into the next year instead of failing.
        calendar.setTime(new SimpleDateFormat(pattern).parse(date));
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        // Example: 2024-12-15 becomes 2024-12-01 and then 2025-01-01, because adding a month to
        // December carries into the year; the lines below then clear the time to midnight.
        calendar.add(Calendar.MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * 取当前日期（当天零点）
     */
    public static Date getCurrentDate() {
        // Returns the start of today, meaning 00:00:00.000 on the current date.
        return getDataFormat(new Date(), true);
    }

    /**
     * 取日期当天的开始（00:00:00.000）或结束（23:59:59.999）
     *
     * @param date 日期
     * @param isStart true取开始，false取结束
     */
    public static Date getDataFormat(Date date, boolean isStart) {
        // A null date gives null instead of a Calendar error.
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, isStart ? 0 : 23);
        calendar.set(Calendar.MINUTE, isStart ? 0 : 59);
        calendar.set(Calendar.SECOND, isStart ? 0 : 59);
        // The end value 23:59:59.999 is the last millisecond of the same day, so a range from the
        // start value to the end value covers the whole day inclusively.
        calendar.set(Calendar.MILLISECOND, isStart ? 0 : 999);
        return calendar.getTime();
    }

    /**
     * 按格式输出日期，日期为空时为空串
     *
     * @param date 日期
     * @param pattern 日期格式
     */
    public static String formatString(Date date, String pattern) {
        // A new formatter is made on each call, so no SimpleDateFormat instance is shared between
        // threads.
        return date == null ? "" : new SimpleDateFormat(pattern).format(date);
    }

    /**
     * 日期的年份
     */
    public static int getYear(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR);
    }

    /**
     * 日期的月份（1-12）
     */
    public static int getMonth(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar.MONTH counts from 0, so January is read as 0 and returned as 1.
        return calendar.get(Calendar.MONTH) + 1;
    }
}
