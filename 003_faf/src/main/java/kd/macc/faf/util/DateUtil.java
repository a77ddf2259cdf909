package kd.macc.faf.util;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具：日期加减、年/季/月、同月/同季/同半年判断
 * 月份、季度从 1 开始；加减月份时月末按目标月的最后一天计（如 3月31日 上月为 2月28/29日）。
 */
public final class DateUtil {

    private DateUtil() {
    }

    /**
     * 当天零点
     */
    public static Date getCurrentDate() {
        return getDataFormat(new Date(), true);
    }

    /**
     * 日期之后第 days 天（保留时分秒）；日期为空时返回空
     */
    public static Date getNextDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    /**
     * 日期之前第 days 天（保留时分秒）；日期为空时返回空
     */
    public static Date getLastDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, -days);
    }

    /**
     * 日期之前第 months 个月的同一天
     */
    public static Date getLastMonth(Date date, int months) {
        return add(date, Calendar.MONTH, -months);
    }

    /**
     * 日期之前第 quarters 个季度的同一天（每季 3 个月）
     */
    public static Date getLastQuarter(Date date, int quarters) {
        return add(date, Calendar.MONTH, -3 * quarters);
    }

    /**
     * 日期之前第 years 年的同一天
     */
    public static Date getLastYear(Date date, int years) {
        return add(date, Calendar.YEAR, -years);
    }

    public static int getYear(Date date) {
        return toCalendar(date).get(Calendar.YEAR);
    }

    /**
     * 季度：1~4
     */
    public static int getQuarter(Date date) {
        return (getMonth(date) - 1) / 3 + 1;
    }

    /**
     * 月份：1~12
     */
    public static int getMonth(Date date) {
        return toCalendar(date).get(Calendar.MONTH) + 1;
    }

    /**
     * 去掉时间：begin 为 true 时取当天 00:00:00.000，否则取当天 23:59:59.999；日期为空时返回空
     */
    public static Date getDataFormat(Date date, boolean begin) {
        if (date == null) {
            return null;
        }
        Calendar calendar = toCalendar(date);
        if (begin) {
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
        } else {
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            calendar.set(Calendar.MILLISECOND, 999);
        }
        return calendar.getTime();
    }

    /**
     * 同年同月
     */
    public static boolean isSameMonth(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return false;
        }
        return getYear(date1) == getYear(date2) && getMonth(date1) == getMonth(date2);
    }

    /**
     * 同年同季度
     */
    public static boolean isSameQuarter(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return false;
        }
        return getYear(date1) == getYear(date2) && getQuarter(date1) == getQuarter(date2);
    }

    /**
     * 同一年的上半年（1~6月）
     */
    public static boolean isSameHalfYear1(Date date1, Date date2) {
        return isSameHalfYear(date1, date2, 1);
    }

    /**
     * 同一年的下半年（7~12月）
     */
    public static boolean isSameHalfYear2(Date date1, Date date2) {
        return isSameHalfYear(date1, date2, 2);
    }

    private static boolean isSameHalfYear(Date date1, Date date2, int half) {
        if (date1 == null || date2 == null || getYear(date1) != getYear(date2)) {
            return false;
        }
        return halfOf(date1) == half && halfOf(date2) == half;
    }

    private static int halfOf(Date date) {
        return getMonth(date) <= 6 ? 1 : 2;
    }

    private static Date add(Date date, int field, int amount) {
        if (date == null) {
            return null;
        }
        Calendar calendar = toCalendar(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }

    private static Calendar toCalendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }
}
