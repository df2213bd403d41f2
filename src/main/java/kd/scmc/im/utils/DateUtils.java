/*
 * Does day arithmetic on java.util.Date through Calendar in the JVM's default time zone. Each call
 * builds its own Calendar, so no state is shared between calls.
 */
package kd.scmc.im.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具类
 */
public final class DateUtils {

    private DateUtils() {
    }

    /**
     * 获取指定日期当天的开始时间（00:00:00.000）
     *
     * @param date 日期
     * @return 当天开始时间
     */
    public static Date getDayStartTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Each time field is cleared separately. If any set call were dropped, that part of the
        // time would remain; without the millisecond step, 14:30:15.250 would become 00:00:00.250.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * 获取指定日期 n 天前的日期
     *
     * @param date 日期
     * @param n    天数
     * @return n 天前的日期
     */
    public static Date reduceNDay(Date date, int n) {
        // Negates n and delegates, so reduceNDay(d, 3) equals addDay(d, -3), and a negative n
        // moves the date forward.
        return addDay(date, -n);
    }

    /**
     * 获取指定日期 n 天后的日期
     *
     * @param date 日期
     * @param n    天数
     * @return n 天后的日期
     */
    public static Date addDay(Date date, int n) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Adding to DAY_OF_MONTH rolls over the month and year, so the last day of a month plus 1
        // gives the first day of the next. The time of day is kept.
        calendar.add(Calendar.DAY_OF_MONTH, n);
        return calendar.getTime();
    }
}
