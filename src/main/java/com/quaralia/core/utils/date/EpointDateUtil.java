package com.quaralia.core.utils.date;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具：默认格式 yyyy-MM-dd HH:mm:ss，日期 yyyy-MM-dd
 */
public class EpointDateUtil
{
    public static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

    public static final String DATE_PATTERN = "yyyy-MM-dd";

    /** convertString2Date(String) 依次尝试的格式 */
    private static final String[] PARSE_PATTERNS = {DEFAULT_PATTERN, "yyyy-MM-dd HH:mm", DATE_PATTERN,
            "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd" };

    private EpointDateUtil()
    {
    }

    public static String convertDate2String(Date date)
    {
        return convertDate2String(date, DEFAULT_PATTERN);
    }

    public static String convertDate2String(Date date, String pattern)
    {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** 空白返回 null；无法解析时抛出 IllegalArgumentException */
    public static Date convertString2Date(String text)
    {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        for (String pattern : PARSE_PATTERNS) {
            Date d = parseStrict(text.trim(), pattern);
            if (d != null) {
                return d;
            }
        }
        throw new IllegalArgumentException("unparseable date: " + text);
    }

    public static Date convertString2Date(String text, String pattern)
    {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        Date d = parseStrict(text.trim(), pattern);
        if (d == null) {
            throw new IllegalArgumentException("unparseable date: " + text + " (" + pattern + ")");
        }
        return d;
    }

    public static Date convertLongToDate(long millis)
    {
        return new Date(millis);
    }

    /** 今天，yyyy-MM-dd */
    public static String getCurrentDate()
    {
        return getCurrentDate(DATE_PATTERN);
    }

    public static String getCurrentDate(String pattern)
    {
        return convertDate2String(new Date(), pattern);
    }

    /** 所在月第一天，yyyy-MM-dd */
    public static String getBeginDateOfMonth(String date)
    {
        Calendar c = calendar(convertString2Date(date));
        c.set(Calendar.DAY_OF_MONTH, 1);
        return convertDate2String(c.getTime(), DATE_PATTERN);
    }

    /** 所在月最后一天，yyyy-MM-dd */
    public static String getEndDateOfMonth(String date)
    {
        Calendar c = calendar(convertString2Date(date));
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        return convertDate2String(c.getTime(), DATE_PATTERN);
    }

    /** 该日 23:59:59 */
    public static Date getEndOfDateStr(String date)
    {
        return getEndOfDate(convertString2Date(date));
    }

    public static Date getBeginOfDate(Date date)
    {
        Calendar c = calendar(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public static Date getEndOfDate(Date date)
    {
        Calendar c = calendar(date);
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public static Date addYear(Date date, int years)
    {
        Calendar c = calendar(date);
        c.add(Calendar.YEAR, years);
        return c.getTime();
    }

    /** from 到 to 的整天数；任一为 null 时为 0 */
    public static int getIntervalDays(Date from, Date to)
    {
        if (from == null || to == null) {
            return 0;
        }
        return (int) ((to.getTime() - from.getTime()) / (24L * 3600 * 1000));
    }

    /** 比较两个时刻：a 晚于 b 时 > 0 */
    public static int compareDateOnDay(Date a, Date b)
    {
        return a.compareTo(b);
    }

    /** a - b，单位 ms/sec/min/hour/day */
    public static long dateDiffCompare(Date a, Date b, String unit)
    {
        long diff = a.getTime() - b.getTime();
        switch (unit == null ? "" : unit) {
            case "sec":
                return diff / 1000;
            case "min":
                return diff / (60 * 1000);
            case "hour":
                return diff / (3600 * 1000);
            case "day":
                return diff / (24L * 3600 * 1000);
            default:
                return diff;
        }
    }

    /** 按格式严格解析成功时为 true */
    public static boolean isValidDate(String text, String pattern)
    {
        return text != null && parseStrict(text, pattern) != null;
    }

    private static Date parseStrict(String text, String pattern)
    {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        Date d = f.parse(text, pos);
        return d != null && pos.getIndex() == text.length() ? d : null;
    }

    private static Calendar calendar(Date date)
    {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c;
    }
}
