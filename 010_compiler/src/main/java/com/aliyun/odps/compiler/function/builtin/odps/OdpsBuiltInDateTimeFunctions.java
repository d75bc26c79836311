package com.aliyun.odps.compiler.function.builtin.odps;

import com.aliyun.odps.compiler.function.NoConversion;

import java.sql.Timestamp;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.Date;

public class OdpsBuiltInDateTimeFunctions extends BuiltInDateTimeFunctions {

    @ODPSFunction
    public Long WEEKOFYEAR(Date date) {
        // The base helper returns Integer; it is widened to Long, passing null through.
        Integer rv = super.weekOfYear(date);
        return rv == null ? null : rv.longValue();
    }

    @ODPSFunction
    public Long WEEKOFYEAR(@NoConversion String date) {
        Integer rv = super.weekOfYear(date);
        return rv == null ? null : rv.longValue();
    }

    /**
     * An untyped NULL argument always yields NULL.
     */
    @ODPSFunction
    public static Long WEEKOFYEAR(Void date) {
        return null;
    }

    @ODPSFunction
    public static Date FROM_UNIXTIME(Long unixtime) {
        if (unixtime == null) {
            return null;
        }
        // Seconds are scaled to milliseconds for Date; e.g. 86400 becomes 86400000, one day after
        // the epoch.
        return new Date(unixtime * 1000L);
    }

    private LocalDateTime local(Date d) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(d.getTime()), tz.toZoneId());
    }

    private Date date(LocalDateTime t) {
        return new Date(t.atZone(tz.toZoneId()).toInstant().toEpochMilli());
    }

    /**
     * The unit a date part names: yyyy (year), mm (month, mon), dd (day), hh (hour), mi
     * (minute) or ss (second); null (bad data) for any other.
     */
    private ChronoUnit unit(String part) {
        switch (part.toLowerCase()) {
            case "yyyy":
            case "year":
                return ChronoUnit.YEARS;
            case "mm":
            case "month":
            case "mon":
                return ChronoUnit.MONTHS;
            case "dd":
            case "day":
                return ChronoUnit.DAYS;
            case "hh":
            case "hour":
                return ChronoUnit.HOURS;
            case "mi":
            case "minute":
                return ChronoUnit.MINUTES;
            case "ss":
            case "second":
                return ChronoUnit.SECONDS;
            default:
                handleBadData("Invalid arguments - unknown date part " + part);
                return null;
        }
    }

    private static LocalDateTime truncate(LocalDateTime t, ChronoUnit unit) {
        if (unit == ChronoUnit.YEARS) {
            return t.toLocalDate().withDayOfYear(1).atStartOfDay();
        } else if (unit == ChronoUnit.MONTHS) {
            return t.toLocalDate().withDayOfMonth(1).atStartOfDay();
        }
        return t.truncatedTo(unit);
    }

    /**
     * The Java pattern of a date format written with yyyy, mm (month), dd, hh (0-23), mi, ss and
     * ff3 (milliseconds); other letters stand for themselves.
     */
    private static String javaPattern(String format) {
        String[][] tokens = {{"yyyy", "yyyy"}, {"mm", "MM"}, {"dd", "dd"}, {"hh", "HH"},
            {"mi", "mm"}, {"ss", "ss"}, {"ff3", "SSS"}};
        StringBuilder sb = new StringBuilder();
        next:
        for (int i = 0; i < format.length(); ) {
            for (String[] t : tokens) {
                if (format.regionMatches(true, i, t[0], 0, t[0].length())) {
                    sb.append(t[1]);
                    i += t[0].length();
                    continue next;
                }
            }
            char c = format.charAt(i++);
            sb.append(c == '\'' ? "''" : Character.isLetter(c) && c < 128 ? "'" + c + "'" : c);
        }
        return sb.toString();
    }

    private SimpleDateFormat dateFormat(String format) {
        SimpleDateFormat f = new SimpleDateFormat(javaPattern(format));
        f.setTimeZone(tz);
        f.setLenient(false);
        return f;
    }

    /**
     * The date of str written in format; null when it is not one.
     */
    private Date parse(String str, String format) {
        ParsePosition pos = new ParsePosition(0);
        Date d = dateFormat(format).parse(str, pos);
        return pos.getIndex() == str.length() ? d : null;
    }

    @ODPSFunction
    public Long YEAR(Date d) {
        return d == null ? null : (long) local(d).getYear();
    }

    @ODPSFunction
    public Long QUARTER(Date d) {
        return d == null ? null : (long) (local(d).getMonthValue() + 2) / 3;
    }

    @ODPSFunction
    public Long MONTH(Date d) {
        return d == null ? null : (long) local(d).getMonthValue();
    }

    @ODPSFunction
    public Long DAY(Date d) {
        return d == null ? null : (long) local(d).getDayOfMonth();
    }

    @ODPSFunction
    public Long DAYOFMONTH(Date d) {
        return DAY(d);
    }

    @ODPSFunction
    public Long HOUR(Date d) {
        return d == null ? null : (long) local(d).getHour();
    }

    @ODPSFunction
    public Long MINUTE(Date d) {
        return d == null ? null : (long) local(d).getMinute();
    }

    @ODPSFunction
    public Long SECOND(Date d) {
        return d == null ? null : (long) local(d).getSecond();
    }

    /**
     * The day of the week, 0 for Monday to 6 for Sunday.
     */
    @ODPSFunction
    public Long WEEKDAY(Date d) {
        return d == null ? null : (long) local(d).getDayOfWeek().getValue() - 1;
    }

    /**
     * The last day of the date's month, at midnight.
     */
    @ODPSFunction
    public Date LASTDAY(Date d) {
        return d == null ? null
                : date(local(d).toLocalDate().with(TemporalAdjusters.lastDayOfMonth()).atStartOfDay());
    }

    @ODPSFunction
    public Date LAST_DAY(Date d) {
        return LASTDAY(d);
    }

    @ODPSFunction
    public Long DATEPART(Date d, String part) {
        ChronoUnit unit = d == null || part == null ? null : unit(part);
        if (unit == null) {
            return null;
        }
        LocalDateTime t = local(d);
        switch (unit) {
            case YEARS:
                return (long) t.getYear();
            case MONTHS:
                return (long) t.getMonthValue();
            case DAYS:
                return (long) t.getDayOfMonth();
            case HOURS:
                return (long) t.getHour();
            case MINUTES:
                return (long) t.getMinute();
            default:
                return (long) t.getSecond();
        }
    }

    /**
     * The date cut to the start of its part: yyyy gives January 1st, mm the 1st of the month.
     */
    @ODPSFunction
    public Date DATETRUNC(Date d, String part) {
        ChronoUnit unit = d == null || part == null ? null : unit(part);
        return unit == null ? null : date(truncate(local(d), unit));
    }

    @ODPSFunction
    public Date DATEADD(Date d, Long delta, String part) {
        ChronoUnit unit = d == null || delta == null || part == null ? null : unit(part);
        return unit == null ? null : date(local(d).plus(delta, unit));
    }

    /**
     * a - b in units of part, both cut to the part first: 2024-01-03 00:00 and 2024-01-01 23:00
     * are 2 days apart.
     */
    @ODPSFunction
    public Long DATEDIFF(Date a, Date b, String part) {
        ChronoUnit unit = a == null || b == null || part == null ? null : unit(part);
        return unit == null ? null
                : unit.between(truncate(local(b), unit), truncate(local(a), unit));
    }

    @ODPSFunction
    public Date ADD_MONTHS(Date d, Long months) {
        return d == null || months == null ? null : date(local(d).plusMonths(months));
    }

    /**
     * The first date after d, at midnight, that falls on the day of the week named by its first
     * two letters (Mo, Tu, We, Th, Fr, Sa, Su).
     */
    @ODPSFunction
    public Date NEXT_DAY(Date d, String dayOfWeek) {
        if (d == null || dayOfWeek == null) {
            return null;
        }
        for (DayOfWeek w : DayOfWeek.values()) {
            if (dayOfWeek.length() >= 2 && w.name().regionMatches(true, 0, dayOfWeek, 0, 2)) {
                return date(local(d).toLocalDate().with(TemporalAdjusters.next(w)).atStartOfDay());
            }
        }
        handleBadData("Invalid arguments - next_day has no day of the week " + dayOfWeek);
        return null;
    }

    /**
     * Months from b to a: whole when both fall on the same day of the month or on the last days
     * of their months, else with the rest counted in months of 31 days.
     */
    @ODPSFunction
    public Double MONTHS_BETWEEN(Date a, Date b) {
        if (a == null || b == null) {
            return null;
        }
        LocalDateTime x = local(a);
        LocalDateTime y = local(b);
        double months = (x.getYear() - y.getYear()) * 12 + x.getMonthValue() - y.getMonthValue();
        boolean lastX = x.getDayOfMonth() == x.toLocalDate().lengthOfMonth();
        boolean lastY = y.getDayOfMonth() == y.toLocalDate().lengthOfMonth();
        if (x.getDayOfMonth() == y.getDayOfMonth() || lastX && lastY) {
            return months;
        }
        double seconds = (x.getDayOfMonth() - y.getDayOfMonth()) * 86400.0
                + x.toLocalTime().toSecondOfDay() - y.toLocalTime().toSecondOfDay();
        return months + seconds / (31 * 86400.0);
    }

    @ODPSFunction
    public Boolean ISDATE(String str, String format) {
        return str == null || format == null ? null : parse(str, format) != null;
    }

    @ODPSFunction
    public Date TO_DATE(String str, String format) {
        if (str == null || format == null) {
            return null;
        }
        Date d = parse(str, format);
        if (d == null) {
            handleBadData("Invalid arguments - " + str + " is no date of the format " + format);
        }
        return d;
    }

    @ODPSFunction
    public String TO_CHAR(Date d, String format) {
        return d == null || format == null ? null : dateFormat(format).format(d);
    }

    @ODPSFunction
    public static Long UNIX_TIMESTAMP(Date d) {
        return d == null ? null : Math.floorDiv(d.getTime(), 1000L);
    }

    @ODPSFunction
    public Long UNIX_TIMESTAMP(String str, String format) {
        return UNIX_TIMESTAMP(TO_DATE(str, format));
    }

    /**
     * The time of the query, or now when there is none.
     */
    @ODPSFunction(isDeterministic = false)
    public Date GETDATE() {
        Timestamp t = context == null ? null : context.getQueryTimestamp();
        return t == null ? new Date() : new Date(t.getTime());
    }

}
