package com.aliyun.odps.compiler.function.builtin.odps;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.TimeZone;

/**
 * Base of the date and time functions: text forms of DATE ("yyyy-MM-dd"), DATETIME
 * ("yyyy-MM-dd HH:mm:ss") and TIMESTAMP (with up to nine fraction digits), read and written in
 * the project time zone. A DATE value is held at UTC midnight of its day.
 */
public class BuiltInDateTimeFunctionProvider extends BuiltInFunctionProvider {

  public static final TimeZone UTC_TIMEZONE = TimeZone.getTimeZone("UTC");

  private static final DateTimeFormatter DATE_TIME =
      DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

  /**
   * Whole seconds since the epoch (rounded down).
   */
  public static long seconds(Timestamp t) {
    // floorDiv rounds toward negative infinity, so -1500 ms gives -2 seconds where plain division
    // would give -1.
    return Math.floorDiv(t.getTime(), 1000L);
  }

  private ZoneId zone() {
    return tz.toZoneId();
  }

  public String toString(Date d) {
    // Read in UTC, not the project zone, because a DATE is stored at UTC midnight; a zone west of
    // UTC would show the previous day.
    return Instant.ofEpochMilli(d.getTime()).atZone(UTC_TIMEZONE.toZoneId()).toLocalDate().toString();
  }

  public String toString(java.util.Date d) {
    return DATE_TIME.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(d.getTime()), zone()));
  }

  public String toString(Timestamp t) {
    LocalDateTime ldt = LocalDateTime.ofInstant(t.toInstant(), zone());
    String s = DATE_TIME.format(ldt);
    if (t.getNanos() == 0) {
      return s;
    }
    // Nine digits with trailing zeros dropped: 120000000 nanos give ".12", and 5 nanos give
    // ".000000005".
    String frac = String.format("%09d", t.getNanos()).replaceAll("0+$", "");
    return s + "." + frac;
  }

  /**
   * The day of the instant in the project time zone.
   */
  protected Date toDate(Timestamp t) {
    if (t == null) {
      return null;
    }
    LocalDate ld = LocalDateTime.ofInstant(t.toInstant(), zone()).toLocalDate();
    // The day in the project zone is stored again at UTC midnight, keeping the DATE rule above.
    return new Date(ld.atStartOfDay(UTC_TIMEZONE.toZoneId()).toInstant().toEpochMilli());
  }

  /**
   * Reads "yyyy-MM-dd" exactly; anything else is bad data.
   */
  public Date parseDateStrict(String s) {
    try {
      // s must not be null. LocalDate.parse takes ISO yyyy-MM-dd only, after trimming.
      LocalDate ld = LocalDate.parse(s.trim());
      return new Date(ld.atStartOfDay(UTC_TIMEZONE.toZoneId()).toInstant().toEpochMilli());
    } catch (DateTimeParseException e) {
      handleBadData("invalid date: " + s);
      return null;
    }
  }

  public java.util.Date parseDateTime(String s) {
    if (s == null) {
      return null;
    }
    try {
      LocalDateTime ldt = LocalDateTime.parse(s.trim(), DATE_TIME);
      return java.util.Date.from(ldt.atZone(zone()).toInstant());
    } catch (DateTimeParseException e) {
      handleBadData("invalid datetime: " + s);
      return null;
    }
  }

  public Timestamp parseTimestamp(String s) {
    try {
      // valueOf then toLocalDateTime recover the written wall-clock fields whatever the JVM zone
      // is; they are then placed in the project zone. valueOf throws IllegalArgumentException on
      // bad text.
      LocalDateTime ldt = Timestamp.valueOf(s.trim()).toLocalDateTime();
      return Timestamp.from(ldt.atZone(zone()).toInstant());
    } catch (IllegalArgumentException e) {
      handleBadData("invalid timestamp: " + s);
      return null;
    }
  }

  /**
   * The ISO week number (weeks start on Monday, week 1 holds the first Thursday).
   */
  protected Integer weekOfYear(java.util.Date d) {
    if (d == null) {
      return null;
    }
    // A java.sql.Date is a DATE and is read in UTC; any other date is a DATETIME read in the
    // project zone.
    LocalDate ld = d instanceof Date
                   ? Instant.ofEpochMilli(d.getTime()).atZone(UTC_TIMEZONE.toZoneId()).toLocalDate()
                   : Instant.ofEpochMilli(d.getTime()).atZone(zone()).toLocalDate();
    return ld.get(java.time.temporal.IsoFields.WEEK_OF_WEEK_BASED_YEAR);
  }

  protected Integer weekOfYear(String s) {
    if (s == null) {
      return null;
    }
    // Up to 10 characters after trimming is read as a DATE, and anything longer as a DATETIME.
    java.util.Date d = s.trim().length() <= 10 ? parseDateStrict(s) : parseDateTime(s);
    return d == null ? null : weekOfYear(d);
  }
}
