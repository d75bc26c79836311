package com.aliyun.odps.compiler.util;

import com.aliyun.odps.data.IntervalDayTime;
import com.aliyun.odps.data.IntervalYearMonth;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds interval values from the text of interval literals. Year-month text is Y-M; day-time
 * text is D H, D H:M, D H:M:S, H:M or H:M:S, and minute-second text M:S, where seconds may have up
 * to nine decimals. A leading sign applies to the whole interval. Text of another form is an
 * IllegalArgumentException. Plans carry intervals as totals of months or nanoseconds.
 */
public final class IntervalFactory {

  private static final long NANOS_PER_SECOND = 1_000_000_000L;

  private static final Pattern YEAR_MONTH = Pattern.compile("([+-])?(\\d+)-(\\d+)");
  /**
   * Group 2 is days, 3 the first number (hours), 4 minutes and 5 seconds, so "1:30" reads as hours
   * and minutes, not minutes and seconds.
   */
  private static final Pattern DAY_TIME =
      Pattern.compile("([+-])?(?:(\\d+) +)?(\\d+)(?::(\\d+))?(?::(\\d+(?:\\.\\d{1,9})?))?");
  private static final Pattern MINUTE_SECOND = Pattern.compile("([+-])?(\\d+):(\\d+(?:\\.\\d{1,9})?)");

  private IntervalFactory() {
  }

  /**
   * Whitespace around the text is ignored; the whole trimmed text must match or this throws.
   */
  private static Matcher match(Pattern p, String text) {
    Matcher m = p.matcher(text.trim());
    if (!m.matches()) {
      throw new IllegalArgumentException("invalid interval: " + text);
    }
    return m;
  }

  /**
   * A group that took no part in the match counts as 0.
   */
  private static long num(String s) {
    return s == null ? 0 : Long.parseLong(s);
  }

  public static IntervalYearMonth parseIntervalIntervalYearMonth(String text) {
    Matcher m = match(YEAR_MONTH, text);
    // E.g. "1-3" gives 15 months; the month part is not held to 0-11, so "1-15" gives 27.
    long months = num(m.group(2)) * 12 + num(m.group(3));
    return ofTotalMonths((int) ("-".equals(m.group(1)) ? -months : months));
  }

  public static IntervalDayTime parseIntervalDayTime(String text) {
    Matcher m = match(DAY_TIME, text);
    if (m.group(2) == null && m.group(4) == null) {
      // a lone number is no day-time form
      throw new IllegalArgumentException("invalid interval: " + text);
    }
    // E.g. "1 2:03:04.5": ((1*24+2)*60+3)*60 = 93780 s, and adding 4.5 gives 93784.5 s.
    BigDecimal seconds = BigDecimal.valueOf(
        ((num(m.group(2)) * 24 + num(m.group(3))) * 60 + num(m.group(4))) * 60);
    if (m.group(5) != null) {
      seconds = seconds.add(new BigDecimal(m.group(5)));
    }
    // The sign applies to the total, so "-1 2" is minus 26 hours.
    return of("-".equals(m.group(1)) ? seconds.negate() : seconds);
  }

  public static IntervalDayTime parseIntervalMinuteSeconds(String text) {
    Matcher m = match(MINUTE_SECOND, text);
    // E.g. "2:03.25" is 2*60 + 3.25 = 123.25 s.
    BigDecimal seconds = BigDecimal.valueOf(num(m.group(2)) * 60).add(new BigDecimal(m.group(3)));
    return of("-".equals(m.group(1)) ? seconds.negate() : seconds);
  }

  public static IntervalYearMonth ofYears(int years) {
    // multiplyExact throws ArithmeticException rather than wrapping past the int range.
    return ofTotalMonths(Math.multiplyExact(years, 12));
  }

  public static IntervalYearMonth ofTotalMonths(int months) {
    return new IntervalYearMonth(months);
  }

  public static IntervalDayTime ofTotalNanos(long totalNanos) {
    // floorDiv and floorMod keep the nanos in 0..999999999 for negative totals: -1500000000 ns is
    // -2 s and 500000000 ns.
    return new IntervalDayTime(Math.floorDiv(totalNanos, NANOS_PER_SECOND),
                               (int) Math.floorMod(totalNanos, NANOS_PER_SECOND));
  }

  public static IntervalDayTime ofDays(int days) {
    // The long factor keeps days * 86400 from overflowing int.
    return new IntervalDayTime(days * 86400L, 0);
  }

  public static IntervalDayTime ofTotalHours(int hours) {
    return new IntervalDayTime(hours * 3600L, 0);
  }

  public static IntervalDayTime ofTotalMinutes(int minutes) {
    return new IntervalDayTime(minutes * 60L, 0);
  }

  public static IntervalDayTime ofTotalSeconds(String seconds) {
    return of(new BigDecimal(seconds.trim()));
  }

  /**
   * Whole seconds rounded down, and the nanoseconds from there, so -1.5 s is -2 s + 500000000 ns.
   */
  private static IntervalDayTime of(BigDecimal seconds) {
    BigDecimal whole = seconds.setScale(0, java.math.RoundingMode.FLOOR);
    // intValueExact throws when more than nine decimals are left, as the fraction is then no whole
    // number of nanoseconds.
    int nanos = seconds.subtract(whole).movePointRight(9).intValueExact();
    return new IntervalDayTime(whole.longValueExact(), nanos);
  }
}
