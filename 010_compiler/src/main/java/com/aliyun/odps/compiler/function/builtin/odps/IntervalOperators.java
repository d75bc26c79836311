/*
 * Implements arithmetic between year-month intervals, day-time intervals, dates, timestamps and
 * day counts, returning null whenever an operand is null. Year-month intervals are handled as
 * total months, and day-time intervals as seconds plus nanos. Several SUBTRACT overloads negate
 * with NEG and call the matching ADD. Date-only results are computed on the calendar date read in
 * UTC and converted back through toDate. Timestamp plus year-month, and date combined with a
 * day-time interval, instead work in the zone from getProjectTimeZone, the latter through
 * getZonedInstant.
 */
package com.aliyun.odps.compiler.function.builtin.odps;

import com.aliyun.odps.data.IntervalDayTime;
import com.aliyun.odps.data.IntervalYearMonth;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

public class IntervalOperators extends BuiltInFunctionProvider {

    public static IntervalDayTime NEG(IntervalDayTime a) {
        if (a == null) {
            return null;
        }
        // Both fields are negated, so adding a and NEG(a) through ADD sums to zero seconds and
        // zero nanos.
        return new IntervalDayTime(-a.getTotalSeconds(), -a.getNanos());
    }

    public static IntervalYearMonth NEG(IntervalYearMonth a) {
        if (a == null) {
            return null;
        }
        return new IntervalYearMonth(-a.getTotalMonths());
    }

    public static IntervalYearMonth ADD(IntervalYearMonth a, IntervalYearMonth b) {
        if (a == null || b == null) {
            return null;
        }
        // If the IntervalYearMonth constructor rejects the month sum with
        // IllegalArgumentException, the result is null rather than an error.
        try {
            return new IntervalYearMonth(a.getTotalMonths() + b.getTotalMonths());
        } catch (IllegalArgumentException iae) {
            // invalid result: return null
        }
        return null;
    }

    private static ZoneId UTC_ZONE_ID = BuiltInDateTimeFunctionProvider.UTC_TIMEZONE.toZoneId();
    /**
     * Turns a calendar date into the Date at midnight UTC of that day, in epoch milliseconds.
     */
    private static Date toDate(LocalDate ld) {
        return new Date(ld
            .atStartOfDay(UTC_ZONE_ID)
            .toEpochSecond() * 1000);
    }

    public static Date ADD(Date d, IntervalYearMonth i) {
        if (d == null || i == null) {
            return null;
        }

        // The Date's millis are read as a UTC calendar date, and plusMonths clamps the day to the
        // target month's length: the 31st plus one month into a 30-day month gives the 30th.
        LocalDate ld = Instant.ofEpochMilli(d.getTime()).atZone(UTC_ZONE_ID).toLocalDate();
        ld = ld.plusMonths(i.getTotalMonths());
        d = toDate(ld);

        return d;
    }

    public static Date ADD(IntervalYearMonth i, Date d) {
        return ADD(d, i);
    }

    public Timestamp ADD(Date d, IntervalDayTime i) {
        if (d == null || i == null) {
            return null;
        }

        Instant instant = getZonedInstant(d);
        instant = instant.plusSeconds(i.getTotalSeconds()).plusNanos(i.getNanos());

        return Timestamp.from(instant);
    }

    public Timestamp ADD(IntervalDayTime i, Date d) {
        return ADD(d, i);
    }

    public static Date ADD(Date d, Long days) {
        if (d == null || days == null) {
            return null;
        }

        // Days are added on the UTC calendar date, so negative counts move backwards; SUBTRACT
        // below reuses this with -days.
        return toDate(Instant.ofEpochMilli(d.getTime()).atZone(UTC_ZONE_ID).toLocalDate().plusDays(days));
    }

    public static Date ADD(Long days, Date d) {
        return ADD(d, days);
    }

    public static Date SUBTRACT(Date d, Long days) {
        if (d == null || days == null) {
            return null;
        }

        return ADD(d, -days);
    }

    public static IntervalDayTime ADD(IntervalDayTime a, IntervalDayTime b) {
        if (a == null || b == null) {
            return null;
        }
        return new IntervalDayTime(
            a.getTotalSeconds() + b.getTotalSeconds(), a.getNanos() + b.getNanos());
    }

    public Timestamp ADD(Timestamp t, IntervalYearMonth i) {
        if (t == null || i == null) {
            return null;
        }
        // Months are added to the local date-time in the project zone, so the wall-clock time is
        // kept and the day is clamped as in the date ADD.
        return Timestamp.from(t.toInstant().atZone(getProjectTimeZone().toZoneId())
            .plusMonths(i.getTotalMonths()).toInstant());
    }

    public Timestamp ADD(IntervalYearMonth i, Timestamp t) {
        return ADD(t, i);
    }

    public static Timestamp ADD(Timestamp t, IntervalDayTime i) {
        if (t == null || i == null) {
            return null;
        }

        Instant instant = t.toInstant();
        instant = instant.plusSeconds(i.getTotalSeconds()).plusNanos(i.getNanos());

        t = Timestamp.from(instant);

        return t;
    }

    public static Timestamp ADD(IntervalDayTime i, Timestamp d) {
        return ADD(d, i);
    }

    public static IntervalDayTime SUBTRACT(Date a, Date b) {
        if (a == null || b == null) {
            return null;
        }

        LocalDate ad = a.toLocalDate();
        LocalDate bd = b.toLocalDate();
        Duration duration = Duration.between(ad.atStartOfDay(), bd.atStartOfDay());
        // Duration splits into whole seconds and a nano adjustment from 0 to 999999999, which
        // become the interval's two parts.
        return new IntervalDayTime(duration.getSeconds(), duration.getNano());
    }

    public static Date SUBTRACT(Date d, IntervalYearMonth i) {
        if (d == null || i == null) {
            return null;
        }

        LocalDate ld = Instant.ofEpochMilli(d.getTime()).atZone(UTC_ZONE_ID).toLocalDate();
        ld = ld.minusMonths(i.getTotalMonths());
        d = toDate(ld);

        return d;

    }

    public Timestamp SUBTRACT(Date d, IntervalDayTime i) {
        if (d == null || i == null) {
            return null;
        }

        Instant instant = getZonedInstant(d);
        instant = instant.minusSeconds(i.getTotalSeconds()).minusNanos(i.getNanos());

        return Timestamp.from(instant);
    }

    /**
     * Subtracts the project zone's offset at that instant from the millis, so a Date held as UTC
     * midnight becomes the instant of midnight in the project zone; with an offset of +8 hours,
     * the result is 8 hours earlier.
     */
    private Instant getZonedInstant(Date d) {
        return new Timestamp(d.getTime()-getProjectTimeZone().getOffset(d.getTime())).toInstant();
    }

    public static IntervalDayTime SUBTRACT(Timestamp a, Timestamp b) {
        if (a == null || b == null) {
            return null;
        }
        Duration d = Duration.between(a.toInstant(), b.toInstant());
        return new IntervalDayTime(d.getSeconds(), d.getNano());
    }

    public static Timestamp SUBTRACT(Timestamp t, IntervalDayTime i) {

        if (t == null || i == null) {
            return null;
        }

        Instant instant = t.toInstant();
        instant = instant.minusSeconds(i.getTotalSeconds()).minusNanos(i.getNanos());
        t = Timestamp.from(instant);

        return t;
    }

    public Timestamp SUBTRACT(Timestamp t, IntervalYearMonth i) {
        if (t == null || i == null) {
            return null;
        }

        // Negating the interval reuses the instance ADD, so the subtraction also happens in the
        // project zone.
        return ADD(t, NEG(i));
    }

    public IntervalDayTime SUBTRACT(Date d, Timestamp t) {
        if (d == null || t == null) {
            return null;
        }

        // The date is first placed at midnight in the project zone through getZonedInstant before
        // it is measured against the timestamp.
        Duration duration = Duration.between(getZonedInstant(d), t.toInstant());
        return new IntervalDayTime(duration.getSeconds(), duration.getNano());

    }

    public IntervalDayTime SUBTRACT(Timestamp t, Date d) {
        if (d == null || t == null) {
            return null;
        }

        Duration duration = Duration.between(t.toInstant(), getZonedInstant(d));
        return new IntervalDayTime(duration.getSeconds(), duration.getNano());
    }

    public static IntervalYearMonth SUBTRACT(IntervalYearMonth a, IntervalYearMonth b) {
        if (a == null || b == null) {
            return null;
        }
        // Goes through ADD, so a month result out of range yields null here too.
        return ADD(a, NEG(b));
    }

    public static IntervalDayTime SUBTRACT(IntervalDayTime a, IntervalDayTime b) {
        if (a == null || b == null) {
            return null;
        }
        return ADD(a, NEG(b));
    }
}
