/*
 * Converts single scalar values between numeric, boolean, string, char, varchar, decimal and
 * binary types, one TO_X overload per source type. Every overload returns null for a null input.
 * Char and Varchar overloads unwrap to their String value and delegate, so each target has a
 * single set of string-parsing rules. String-to-integer overloads try a plain parse first, then
 * fall back to a truncated BigDecimal with an exact range check. Some instance methods read the
 * inherited hiveCompatible and isStrict flags to choose between throwing, returning special values
 * and returning null for out-of-range or unparsable input.
 */
package com.aliyun.odps.compiler.function.builtin.odps;

import com.aliyun.odps.compiler.function.IsNumber;
import com.aliyun.odps.compiler.function.IsPrimitive;
import com.aliyun.odps.compiler.type.CharType;
import com.aliyun.odps.compiler.type.DecimalType;
import com.aliyun.odps.compiler.type.VarCharType;
import com.aliyun.odps.data.Binary;
import com.aliyun.odps.data.Char;
import com.aliyun.odps.data.Varchar;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class BuiltInConverters extends BuiltInFunctionProvider {

  public static Byte TO_TINYINT(Short src) {
    if (src == null) {
      return null;
    }

    // Numeric sources are narrowed with Java casts, which keep the low 8 bits, so Short 300 wraps
    // to 44.
    return (byte) src.shortValue();
  }

  public static Byte TO_TINYINT(Integer src) {
    if (src == null) {
      return null;
    }

    return (byte) src.intValue();
  }

  public static Byte TO_TINYINT(Long src) {
    if (src == null) {
      return null;
    }

    return (byte) src.longValue();
  }

  public static Byte TO_TINYINT(Float src) {
    if (src == null) {
      return null;
    }

    // A float is first truncated toward zero to int, then narrowed to byte: 200.7f becomes 200,
    // then -56.
    return (byte) src.floatValue();
  }

  public static Byte TO_TINYINT(Double src) {
    if (src == null) {
      return null;
    }

    return (byte) src.doubleValue();
  }

  public static Byte TO_TINYINT(BigDecimal src) {
    if (src == null) {
      return null;
    }

    // byteValue drops the fraction and keeps the low-order bits, so out-of-range decimals wrap
    // rather than fail.
    return src.byteValue();
  }

  public static Byte TO_TINYINT(String src) {
    if (src == null) {
      return null;
    }

    // Plain integer text takes the fast path; otherwise the text is read as a decimal, truncated
    // toward zero, and must fit a byte exactly. "12.9" gives 12 and "1e2" gives 100, while "200"
    // or "abc" rethrows the first parse error.
    try {
      return Byte.parseByte(src);
    } catch (NumberFormatException nfe) {
      try {
        return new BigDecimal(src).toBigInteger().byteValueExact();
      } catch (NumberFormatException | ArithmeticException ex) {
        throw nfe;
      }
    }
  }

  public static Byte TO_TINYINT(Char src) {
    if (src == null) {
      return null;
    }
    // Unwrapping to the String value makes Char and Varchar follow exactly the same parsing rules
    // as plain strings.
    return TO_TINYINT(src.getValue());
  }

  public static Byte TO_TINYINT(Varchar src) {
    if (src == null) {
      return null;
    }
    return TO_TINYINT(src.getValue());
  }

  public static Byte TO_TINYINT(Boolean b) {
    if (b == null) {
      return null;
    }
    // true maps to 1 and false to 0, as in every other Boolean overload here.
    return (byte) (b ? 1 : 0);
  }

  public static Short TO_SMALLINT(Byte src) {
    if (src == null) {
      return null;
    }

    return (short) src.byteValue();
  }

  public static <@IsNumber T extends Number> Short TO_SMALLINT(T src) {
    if (src == null) {
      return null;
    }

    return src.shortValue();
  }

  public static Short TO_SMALLINT(String src) {
    if (src == null) {
      return null;
    }

    // Same two-step parse as the byte version, with the exact check against the short range.
    try {
      return Short.parseShort(src);
    } catch (NumberFormatException nfe) {
      try {
        return new BigDecimal(src).toBigInteger().shortValueExact();
      } catch (NumberFormatException | ArithmeticException ex) {
        throw nfe;
      }
    }
  }

  public static Short TO_SMALLINT(Char src) {
    if (src == null) {
      return null;
    }
    return TO_SMALLINT(src.getValue());
  }

  public static Short TO_SMALLINT(Varchar src) {
    if (src == null) {
      return null;
    }
    return TO_SMALLINT(src.getValue());
  }

  public static Short TO_SMALLINT(Boolean b) {
    if (b == null) {
      return null;
    }
    return (short) (b ? 1 : 0);
  }

  public static <@IsNumber T extends Number> Integer TO_INT(T src) {
    if (src == null) {
      return null;
    }

    return src.intValue();
  }

  public static Integer TO_INT(String src) {
    if (src == null) {
      return null;
    }

    try {
      // Same fallback: "3.99" gives 3, and text outside the int range rethrows the first error.
      return Integer.parseInt(src);
    } catch (NumberFormatException nfe) {
      try {
        return new BigDecimal(src).toBigInteger().intValueExact();
      } catch (NumberFormatException | ArithmeticException ex) {
        throw nfe;
      }
    }
  }

  public static Integer TO_INT(Char src) {
    if (src == null) {
      return null;
    }
    return TO_INT(src.getValue());
  }

  public static Integer TO_INT(Varchar src) {
    if (src == null) {
      return null;
    }
    return TO_INT(src.getValue());
  }

  public static Integer TO_INT(Boolean b) {
    if (b == null) {
      return null;
    }
    return b ? 1 : 0;
  }

  /**
   * Outside hive mode a NaN or infinite value already fails in the BigDecimal constructor with
   * NumberFormatException. In hive mode longValue applies Java's saturating conversion, so 1e30
   * becomes Long.MAX_VALUE and NaN becomes 0.
   */
  public final Long TO_BIGINT(Double src) {
    if (src == null) {
      return null;
    }

    // outside hive-compatible mode, values beyond the bigint range are rejected
    if (!hiveCompatible) {
      BigDecimal bigDecimal = new BigDecimal(src);
      boolean isOverflow = bigDecimal.compareTo(new BigDecimal(minBigint())) < 0
                           || bigDecimal.compareTo(new BigDecimal(maxBigint())) > 0;
      if (isOverflow) {
        throw new NumberFormatException(String.format("Data overflow - ToBigint func param convert"
                                                      + " to Long result overflow, value is %s",
                                                      bigDecimal));
      }
    }

    return src.longValue();
  }

  public final <@IsNumber T extends Number> Long TO_BIGINT(T src) {
    if (src == null) {
      return null;
    }

    // Other numeric types go through their decimal text, so Float 3.7f becomes "3.7" and then 3
    // via the string fallback; Double arguments bind to the overload above instead.
    return TO_BIGINT(String.valueOf(src));
  }

  public Long TO_BIGINT(String src) {
    if (src == null) {
      return null;
    }

    // Unlike the narrower integer casts, a failure here is reported with a new error quoting the
    // input rather than the first parse error.
    try {
      return Long.parseLong(src);
    } catch (NumberFormatException nfe) {
      try {
        return new BigDecimal(src).toBigInteger().longValueExact();
      } catch (NumberFormatException | ArithmeticException ex) {
        throw new NumberFormatException(String.format("ODPS-0123091:Illegal type cast - In"
                                                      + " function cast, value '%s' cannot be casted"
                                                      + " from String to Bigint.", src));
      }
    }
  }

  public Long TO_BIGINT(Char src) {
    if (src == null) {
      return null;
    }
    return TO_BIGINT(src.getValue());
  }

  public Long TO_BIGINT(Varchar src) {
    if (src == null) {
      return null;
    }
    return TO_BIGINT(src.getValue());
  }

  public static Long TO_BIGINT(Boolean b) {
    if (b == null) {
      return null;
    }
    return b ? 1L : 0L;
  }

  public static <@IsNumber T extends Number> Float TO_FLOAT(T src) {
    if (src == null) {
      return null;
    }

    return src.floatValue();
  }

  public static Float TO_FLOAT(String src) {
    if (src == null) {
      return null;
    }

    // No fallback: parseFloat alone decides which strings are accepted, and invalid text throws
    // NumberFormatException.
    return Float.parseFloat(src);
  }

  public static Float TO_FLOAT(Char src) {
    if (src == null) {
      return null;
    }
    return TO_FLOAT(src.getValue());
  }

  public static Float TO_FLOAT(Varchar src) {
    if (src == null) {
      return null;
    }
    return TO_FLOAT(src.getValue());
  }

  public static Float TO_FLOAT(Boolean b) {
    if (b == null) {
      return null;
    }
    return b ? 1f : 0f;
  }

  public final <@IsNumber T extends Number> Double TO_DOUBLE(T src) {
    if (src == null) {
      return null;
    }

    return src.doubleValue();
  }

  public final Double TO_DOUBLE(String src) {
    if (src == null) {
      return null;
    }

    // NaN and infinity spellings are matched case-insensitively before parseDouble, which only
    // takes them in one exact case; they become the special values in hive mode and throw
    // otherwise.
    if (src.equalsIgnoreCase("nan") || src.equalsIgnoreCase("-nan")) {
      if (!hiveCompatible) {
        throw new ArithmeticException(String.format("Data overflow - param convert to "
                                                    + "Double result overflow, params is %s",
                                                    src));
      }
      return Double.NaN;
    }

    if (src.equalsIgnoreCase("inf") || src.equalsIgnoreCase("-inf")
        || src.equalsIgnoreCase("infinity") || src.equalsIgnoreCase("-infinity")) {
      if (!hiveCompatible) {
        throw new ArithmeticException(String.format("Data overflow - param convert to "
                                                    + "Double result overflow, params is %s",
                                                    src));
      }
      // The sign comes from the leading "-", so "-inf" and "-infinity" give negative infinity.
      return src.startsWith("-") ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
    }

    try {
      return Double.parseDouble(src);
    } catch (NumberFormatException e) {
      // For unparsable text, hive mode always returns null; otherwise a "0x" prefix is retried as
      // a hexadecimal long, and then isStrict chooses between throwing and returning null.
      if (!hiveCompatible) {
        if (src.startsWith("0x") || src.startsWith("0X")) {
          try {
            // 0x16 as 22.0
            long longValue = Long.valueOf(src.substring(2), 16);
            return Double.valueOf(longValue);
          } catch (NumberFormatException ignored) {
          }
        }
        if (isStrict) {
          throw new NumberFormatException(String.format("ODPS-0123091:Illegal type cast - In"
                                                        + " function cast, value '%s' cannot be "
                                                        + "casted from String to Double.", src));
        }
        return null;
      }
      return null;
    }
  }

  public final Double TO_DOUBLE(Char src) {
    if (src == null) {
      return null;
    }

    return TO_DOUBLE(src.getValue());
  }

  public final Double TO_DOUBLE(Varchar src) {
    if (src == null) {
      return null;
    }

    return TO_DOUBLE(src.getValue());
  }

  public static Double TO_DOUBLE(Boolean b) {
    if (b == null) {
      return null;
    }

    return b ? 1.0 : 0.0;
  }

  /**
   * Each TO_DECIMAL overload builds an exact BigDecimal from its source and hands it, with the
   * precision and scale of returnType, to the inherited createDecimal.
   */
  public BigDecimal TO_DECIMAL(DecimalType returnType, Byte src) {
    if (src == null) {
      return null;
    }

    return createDecimal(new BigDecimal(src.byteValue()), returnType.getPrecision(),
                         returnType.getScale());
  }

  public BigDecimal TO_DECIMAL(DecimalType returnType, Short src) {
    if (src == null) {
      return null;
    }

    return createDecimal(new BigDecimal(src.shortValue()), returnType.getPrecision(),
                         returnType.getScale());
  }

  public final BigDecimal TO_DECIMAL(DecimalType returnType, Integer src) {
    if (src == null) {
      return null;
    }

    return createDecimal(new BigDecimal(src.intValue()), returnType.getPrecision(),
                         returnType.getScale());
  }

  public BigDecimal TO_DECIMAL(DecimalType returnType, Long src) {
    if (src == null) {
      return null;
    }

    return createDecimal(new BigDecimal(src.longValue()), returnType.getPrecision(),
                         returnType.getScale());
  }

  public BigDecimal TO_DECIMAL(DecimalType returnType, Float src) {
    if (src == null) {
      return null;
    }

    // new BigDecimal keeps the exact binary value, so 0.1f enters as 0.100000001490116119384765625
    // and only the scale given to createDecimal limits the digits.
    return createDecimal(new BigDecimal(src.floatValue()), returnType.getPrecision(),
                         returnType.getScale());
  }

  public BigDecimal TO_DECIMAL(DecimalType returnType, Double src) {
    if (src == null) {
      return null;
    }

    return createDecimal(new BigDecimal(src.doubleValue()), returnType.getPrecision(),
                         returnType.getScale());
  }

  public BigDecimal TO_DECIMAL(DecimalType returnType, BigDecimal src) {
    if (src == null) {
      return null;
    }

    return createDecimal(src, returnType.getPrecision(),
                         returnType.getScale());
  }

  public BigDecimal TO_DECIMAL(DecimalType returnType, Boolean b) {
    if (b == null) {
      return null;
    }

    return createDecimal(new BigDecimal(b ? 1 : 0), returnType.getPrecision(),
                         returnType.getScale());
  }

  public BigDecimal TO_DECIMAL(DecimalType returnType, String src) {
    if (src == null) {
      return null;
    }

    // A NumberFormatException from this call, whether from parsing or from createDecimal, is
    // replaced by one that names the value.
    try {
      return createDecimal(new BigDecimal(src), returnType.getPrecision(),
                           returnType.getScale());
    } catch (NumberFormatException e) {
      throw new NumberFormatException(String.format("Bad string for decimal, value '%s' cannot be "
                                                    + "casted from String to Decimal.", src));
    }
  }

  public BigDecimal TO_DECIMAL(DecimalType returnType, Char src) {
    if (src == null) {
      return null;
    }
    return TO_DECIMAL(returnType, src.getValue());
  }

  public BigDecimal TO_DECIMAL(DecimalType returnType, Varchar src) {
    if (src == null) {
      return null;
    }
    return TO_DECIMAL(returnType, src.getValue());
  }

  /**
   * US symbols keep '.' as the decimal separator whatever the default locale. The static block
   * lowers the exponent separator before the two formats declared after it are built in textual
   * order, so both use "e".
   */
  private static final DecimalFormatSymbols
      SYMBOLS =
      DecimalFormatSymbols.getInstance(Locale.US);

  static {
    SYMBOLS.setExponentSeparator("e"); // 默认是"E"
  }

  /**
   * One leading digit and up to 16 fraction digits: 1.5e20 prints as "1.5e20" and 1e-7 as "1e-7".
   */
  private static final DecimalFormat
      SCIENTIFIC_NOTATION_FMT =
      new DecimalFormat("0.################E0", SYMBOLS);

  /**
   * At least one and at most 16 fraction digits, with no grouping: 3.0 prints "3.0" and 1234.5
   * prints "1234.5".
   */
  private static final DecimalFormat SHORTEST_FMT = new DecimalFormat("0.0###############", SYMBOLS);

  // plain notation for zero and magnitudes in [1e-6, 1e20), scientific notation otherwise
  public static String TO_STRING(Double src) {
    if (src == null) {
      return null;
    }

    // NaN and infinities fail both magnitude tests and are not equal to zero, so they take the
    // scientific format, as does 1e20 itself.
    if (Math.abs(src) >= 1e-6 && Math.abs(src) < 1e20 || src == 0.0) {
      return SHORTEST_FMT.format(src);
    }

    return SCIENTIFIC_NOTATION_FMT.format(src);
  }

  public static String TO_STRING(BigDecimal src) {
    if (src == null) {
      return null;
    }

    // Trailing zeros are removed first, so 1.500 prints "1.5"; toString may then pick exponent
    // form, so 100 prints "1E+2".
    return src.stripTrailingZeros().toString();
  }

  public static <@IsPrimitive T> String TO_STRING(T src) {
    if (src == null) {
      return null;
    }

    return src.toString();
  }

  public static String TO_STRING(Boolean b) {
    if (b == null) {
      return null;
    }
    return b ? "TRUE" : "FALSE";

  }

  /**
   * The length assert runs before the null check and only when assertions are enabled; the length
   * is narrowed to int.
   */
  public static Char TO_CHAR(CharType returnType, Object src) {
    long length = returnType.getLength();
    assert (length > 0);
    if (src == null) {
      return null;
    }

    // String and Varchar sources lose their trailing spaces before the Char of the declared length
    // is built; any other source keeps its toString text as is.
    if ((src instanceof String) || (src instanceof Varchar)) {
      return new Char(StringUtils.stripEnd(src.toString(), " "), (int) length);
    } else {
      return new Char(src.toString(), (int) returnType.getLength());
    }
  }

  public static Varchar TO_VARCHAR(VarCharType returnType, Object src) {
    long length = returnType.getLength();
    assert (length > 0);
    if (src == null) {
      return null;
    }

    // Any non-null source becomes its toString text, passed to the Varchar constructor with the
    // declared length.
    return new Varchar(src.toString(), (int) length);
  }

  public static Binary TO_BINARY(String src) {
    if (src == null) {
      return null;
    }
    try {
      // The text is encoded as UTF-8 bytes; the checked encoding exception is rethrown as an
      // unchecked one.
      return new Binary(src.getBytes("UTF8"));
    } catch (UnsupportedEncodingException e) {
      throw new IllegalArgumentException(e);
    }
  }

  public static Binary TO_BINARY(Char src) {
    if (src == null) {
      return null;
    }
    return TO_BINARY(src.getValue());
  }

  public static Binary TO_BINARY(Varchar src) {
    if (src == null) {
      return null;
    }
    return TO_BINARY(src.getValue());
  }

  public static <@IsNumber T extends Number> Boolean TO_BOOLEAN(T n) {
    if (n == null) {
      return null;
    }

    // The value is reduced with longValue before the zero test, so any fraction is dropped first.
    return n.longValue() != 0;
  }

  public static Boolean TO_BOOLEAN(Double d) {
    if (d == null) {
      return null;
    }

    // NaN is not equal to zero, so it yields true.
    return d.doubleValue() != (double) 0;
  }

  public static Boolean TO_BOOLEAN(BigDecimal d) {
    if (d == null) {
      return null;
    }

    // compareTo ignores scale, so 0.00 counts as zero and yields false.
    return d.compareTo(BigDecimal.ZERO) != 0;
  }

  public static Boolean TO_BOOLEAN(String s) {
    if (s == null) {
      return null;
    }

    // Only the empty string is false; "false", "0" and " " all give true.
    return !s.isEmpty();
  }

  public static Boolean TO_BOOLEAN(Varchar s) {
    if (s == null) {
      return null;
    }

    return TO_BOOLEAN(s.getValue());
  }

  public static Boolean TO_BOOLEAN(Char s) {
    if (s == null) {
      return null;
    }

    return TO_BOOLEAN(s.getValue());
  }

  public static Boolean TO_BOOLEAN(Timestamp s) {
    if (s == null) {
      return null;
    }

    // False only when both the millisecond time and the nanosecond field are zero, that is, at the
    // epoch itself.
    return s.getTime() != 0 || s.getNanos() != 0;
  }
}
