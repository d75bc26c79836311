package com.aliyun.odps.studio.component.util;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/*
    日期时间工具类
 */
public class TimeUtil {
    private static final String formatString = "yyyy-MM-dd HH:mm:ss";

    //线程安全日期时间工具
    private static Map<Integer, DateTimeFormatter> formatterMap = new HashMap<>();

    static {
        // The key is the number of fraction-of-second digits, from 0 to 6, in the input.
        formatterMap.put(6, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSS Z"));
        formatterMap.put(5, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSS Z"));
        formatterMap.put(4, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSS Z"));
        formatterMap.put(3, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS Z"));
        formatterMap.put(2, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SS Z"));
        formatterMap.put(1, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.S Z"));
        formatterMap.put(0, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss Z"));
    }

    public static String date2formattedDate(Date date) {
        if (date == null) {
            return "-";
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(formatString);
        return simpleDateFormat.format(date);
    }

    public static String timeStamp2formattedDate(Long timeStamp) {
        return date2formattedDate(new Date(timeStamp));
    }

    public static String date2formattedSir(Date date, String strType) {
        if (date == null) {
            return "-";
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(strType);
        return simpleDateFormat.format(date);
    }


    /**
     * Parses a time text written in the format of date2formattedDate.
     */
    public static LocalDateTime stringToDate(String time) {
        return LocalDateTime.parse(time, DateTimeFormatter.ofPattern(formatString));
    }

    /*
    解析 时间字符串 to 时间秒
     */
    public static long zoneTimeToSecond(String zoneTime) {
        // at the offset written after the time ("+0800")
        LocalDateTime dateTime = zoneTimeToDate(zoneTime);
        return dateTime.toEpochSecond(ZoneOffset.of(zoneTime.substring(zoneTime.lastIndexOf(' ') + 1)));
    }
    /*
    解析 时间字符串 to 时间 LocalDateTime
     */
    public static LocalDateTime zoneTimeToDate(String zoneTime) {
        //按小数秒位数选择格式
        int dotIdx = zoneTime.indexOf('.');
        if (dotIdx < 0) {
            return LocalDateTime.parse(zoneTime, formatterMap.get(0));
        }
        // Takes the fraction length as the gap between the dot and the next space; "2024-01-01
        // 10:00:00.123 +0800" gives 3. With more than 6 digits this finds no formatter.
        int indexSp = zoneTime.indexOf(' ', dotIdx);
        int fractionSize = indexSp - dotIdx - 1;
        if (fractionSize > 0) {
            return LocalDateTime.parse(zoneTime, formatterMap.get(fractionSize));
        }
        // A dot without fraction digits quietly gives the current time instead of failing.
        return LocalDateTime.now();
    }

    public static TimeUnit guessTimeUnit(long targetTime) {
        String timeStr = String.valueOf(targetTime);
        int digitalNum = timeStr.length();
        // Guesses from the digit count: up to 11 means seconds, 12 to 14 milliseconds, 15 or more
        // microseconds. The minus sign of a negative value counts as a digit.
        if (digitalNum <= 11) {
            return TimeUnit.SECONDS;
        }
        if (digitalNum >= 12 && digitalNum < 15) {
            return TimeUnit.MILLISECONDS;
        }
        if (digitalNum >= 15) {
            return TimeUnit.MICROSECONDS;
        }
        return null;
    }
    /*
    多种单位 to 秒
     */
    public static long convertToSecond(long targetTime) {
        TimeUnit timeUnit = guessTimeUnit(targetTime);
        if (timeUnit != null) {
            return timeUnit.toSeconds(targetTime);
        }
        return targetTime;
    }
}
