/*
 * Converts between the date and time types (Date, java.util.Date as datetime, Timestamp) and
 * numbers, strings, char, varchar and decimal. Numeric forms count seconds since the epoch through
 * the inherited seconds(), with the nanosecond field added as a fraction for double and decimal.
 * Parsing and formatting go to the inherited parseDateStrict, parseDateTime, parseTimestamp and
 * toString helpers. Conversions from Date shift milliseconds by the inherited tz offset, and the
 * datetime-to-string cast depends on the hiveCompatible flag.
 */
package com.aliyun.odps.compiler.function.builtin.odps;

import com.aliyun.odps.compiler.type.CharType;
import com.aliyun.odps.compiler.type.VarCharType;
import com.aliyun.odps.data.Char;
import com.aliyun.odps.data.Varchar;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;

public class BuiltInDateTimeConverters extends BuiltInDateTimeFunctionProvider {

  /**
   * Nanoseconds in one second, used as the scale between seconds and nanos and as the carry when a
   * negative fraction is normalised.
   */
  final static long NANOS_OF_ONE_SECOND = 1000_000_000L;

  public static final Integer TO_INT(Timestamp src) {
    if (src == null) {
      return null;
    }

    // The long second count is narrowed to int, so values beyond the int range wrap.
    return (int) seconds(src);
  }

  public static final Long TO_BIGINT(Timestamp src) {
    if (src == null) {
      return null;
    }

    return seconds(src);
  }

  public static final Float TO_FLOAT(Timestamp src) {
    if (src == null) {
      return null;
    }

    // Goes through the double form, so the float keeps fewer significant digits.
    return TO_DOUBLE(src).floatValue();
  }

  public static final Double TO_DOUBLE(Timestamp src) {
    if (src == null) {
      return null;
    }

    src.getTime();

    double seconds = seconds(src);
    double nanos = src.getNanos();

    // Whole seconds plus the nanosecond field as a fraction: 10 seconds and 500_000_000 nanos give
    // 10.5.
    return seconds + nanos / 1e9;
  }

  public final String TO_STRING(Date src) {
    if (src == null) {
      return null;
    }
    return toString(src);
  }

  public final String TO_STRING(java.util.Date src) {
    // The mode check comes before the null check, so outside hive mode even a null argument
    // throws.
    if (!hiveCompatible) {
      throw new UnsupportedOperationException("to_string(datetime) is disabled");
    }
    if (src == null) {
      return null;
    }
    return toString(src);
  }

  public final String TO_STRING(Timestamp src) {
    if (src == null) {
      return null;
    }
    return toString(src);
  }

  public final Date TO_DATE(String src) {
    if (src == null) {
      return null;
    }
    return parseDateStrict(src);
  }

  public final Date TO_DATE(Char src) {
    if (src == null) {
      return null;
    }
    return TO_DATE(src.getValue());
  }

  public final Date TO_DATE(Varchar src) {
    if (src == null) {
      return null;
    }
    return TO_DATE(src.getValue());
  }

  public final Date TO_DATE(java.util.Date src) {
    if (src == null) {
      return null;
    }
    // A datetime is rewrapped as a Timestamp with the same milliseconds so the shared toDate
    // handles it.
    return toDate(new Timestamp(src.getTime()));
  }

  public final Date TO_DATE(Timestamp src) {
    // There is no null guard here; a null argument goes straight to toDate.
    return toDate(src);
  }

  public final java.util.Date TO_DATETIME(String src) {
    return parseDateTime(src);
  }

  public final java.util.Date TO_DATETIME(Date src) {
    if (src == null) {
      return null;
    }

    long millis = src.getTime();
    // Subtracts the tz offset in effect at that instant; with an offset of +8 hours, 28_800_000 ms
    // becomes 0.
    millis -= tz.getOffset(millis);
    return new java.util.Date(millis);
  }

  public static final java.util.Date TO_DATETIME(Timestamp src) {
    if (src == null) {
      return null;
    }

    // Only getTime is copied, so any part of the nanoseconds below one millisecond is dropped.
    return new java.util.Date(src.getTime());
  }

  public final Timestamp TO_TIMESTAMP(Date date) {
    if (date == null) {
      return null;
    }

    long millis = date.getTime();
    // Same offset shift as TO_DATETIME(Date).
    millis -= tz.getOffset(millis);
    return new Timestamp(millis);
  }

  public static final Timestamp TO_TIMESTAMP(java.util.Date date) {
    if (date == null) {
      return null;
    }

    return new Timestamp(date.getTime());
  }

  public final Timestamp TO_TIMESTAMP(String s) {
    if (s == null) {
      return null;
    }
    return parseTimestamp(s);
  }

  public final Timestamp TO_TIMESTAMP(Char s) {
    if (s == null) {
      return null;
    }
    return TO_TIMESTAMP(s.getValue());
  }

  public final Timestamp TO_TIMESTAMP(Varchar s) {
    if (s == null) {
      return null;
    }
    return TO_TIMESTAMP(s.getValue());
  }

  public static final Timestamp TO_TIMESTAMP(Long millis) {
    if (millis == null) {
      return null;
    }
    // The long is read as milliseconds, whereas TO_BIGINT(Timestamp) above returns seconds.
    return new Timestamp(millis);
  }

  public static final Timestamp TO_TIMESTAMP(Double src) {
    if (src == null) {
      return null;
    }

    // seconds are truncated here and adjusted below so that nanos stay non-negative
    double d = src;
    long seconds = (long) d;

    // The double's shortest decimal text is used, so 1.1 gives a fraction of exactly 0.1 rather
    // than its binary expansion.
    BigDecimal bd = new BigDecimal(String.valueOf(d));
    bd = bd.subtract(new BigDecimal(seconds)).multiply(new BigDecimal(NANOS_OF_ONE_SECOND));
    int nanos = bd.intValue();

    long millis = seconds * 1000;
    // Worked case -1.25: seconds -1 and nanos -250_000_000, so millis becomes -2000 and nanos
    // 750_000_000, which is -2 s plus 0.75 s.
    if (nanos < 0) {
      // 非负
      millis -= 1000;
      nanos += NANOS_OF_ONE_SECOND;
    }

    Timestamp t = new Timestamp(millis);
    t.setNanos(nanos);

    return t;
  }

  public static final Timestamp TO_TIMESTAMP(Float src) {
    if (src == null) {
      return null;
    }

    return TO_TIMESTAMP(src.doubleValue());
  }

  // result is in seconds since the epoch, with the nanosecond part as fraction
  public final BigDecimal TO_DECIMAL(Timestamp src, Integer precision, Integer scale) {
    if (src == null) {
      return null;
    }

    // floorDiv rounds whole seconds down for pre-epoch times, and dividing by 10^9 always
    // terminates, so the division is exact; -1500 ms with 500_000_000 nanos gives -1.5.
    BigDecimal bd = new BigDecimal(Math.floorDiv(src.getTime(), 1000L)).multiply(new BigDecimal(NANOS_OF_ONE_SECOND))
                        .add(new BigDecimal(src.getNanos())).divide(new BigDecimal(NANOS_OF_ONE_SECOND));

    return createDecimal(bd, precision, scale);
  }

  public static final Timestamp TO_TIMESTAMP(BigDecimal src) {
    if (src == null) {
      return null;
    }

    BigDecimal nanosOfOneSecond = new BigDecimal(NANOS_OF_ONE_SECOND);

    BigDecimal totalNanos = src.multiply(nanosOfOneSecond);

    // remainder keeps the sign of the product: -1.25 gives -250_000_000, lifted to 750_000_000,
    // and the seconds become (-1_250_000_000 - 750_000_000) / 10^9 = -2. Digits below one
    // nanosecond are dropped by intValue.
    int nanos = totalNanos.remainder(nanosOfOneSecond).intValue();

    if (nanos < 0) {
      nanos += NANOS_OF_ONE_SECOND;
    }

    long seconds = totalNanos.subtract(new BigDecimal(nanos)).divide(nanosOfOneSecond).longValue();

    Timestamp t = new Timestamp(seconds * 1000);
    t.setNanos(nanos);
    return t;
  }

  public Char TO_CHAR(CharType returnType, Timestamp src) {
    if (src == null) {
      return null;
    }

    // The Char and Varchar forms reuse the inherited toString text and pass the declared length,
    // narrowed to int, to the constructor.
    return new Char(toString(src), (int) returnType.getLength());
  }

  public Char TO_CHAR(CharType returnType, java.util.Date src) {
    if (src == null) {
      return null;
    }

    return new Char(toString(src), (int) returnType.getLength());
  }

  public Char TO_CHAR(CharType returnType, Date src) {
    if (src == null) {
      return null;
    }

    return new Char(toString(src), (int) returnType.getLength());
  }

  public Varchar TO_VARCHAR(VarCharType returnType, Timestamp src) {
    if (src == null) {
      return null;
    }
    return new Varchar(toString(src), (int) returnType.getLength());
  }

  public Varchar TO_VARCHAR(VarCharType returnType, java.util.Date src) {
    if (src == null) {
      return null;
    }

    return new Varchar(toString(src), (int) returnType.getLength());
  }

  public Varchar TO_VARCHAR(VarCharType returnType, Date src) {
    if (src == null) {
      return null;
    }
    return new Varchar(toString(src), (int) returnType.getLength());
  }

}
