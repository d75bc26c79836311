/*
 * Implements the scalar built-in functions of the ODPS SQL dialect as Java methods marked
 * @ODPSFunction, with one overload for each accepted argument type. The usual pattern is that a
 * NULL argument gives NULL, and an invalid value is reported through the inherited handleBadData
 * before the method returns NULL; some checks throw an exception instead. Many overloads delegate
 * to each other. BigDecimal versions convert to double and call the Double version. Wrappers
 * around inherited Integer-returning helpers widen the result to Long. Regular-expression
 * functions pass their pattern through posixCharClassToJava before compiling it, and the date
 * functions use the inherited tz time zone.
 */
package com.aliyun.odps.compiler.function.builtin.odps;

import com.aliyun.odps.compiler.function.IsComparable;
import com.aliyun.odps.compiler.function.IsPrimitive;
import com.aliyun.odps.compiler.function.IsRange;
import com.aliyun.odps.compiler.function.NotNull;
import com.aliyun.odps.compiler.function.VarArgs;
import com.aliyun.odps.data.Binary;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.language.Soundex;

public class OdpsBuiltInFunctions extends BuiltInFunctions {

    @ODPSFunction
    public Double ACOS(@IsRange(minValue = -1, maxValue = 1) Double a) {
        if (a == null) {
            return null;
        } else {
            // The acos result and an error message naming the argument are both passed to the
            // inherited verify, which decides what is returned.
            return verify(
                    acos(a),
                    String.format(
                            "ODPS-0121095:Invalid arguments - ACOS func param should be between -1 and 1, now the param is %f",
                            a));
        }
    }

    /**
     * String.format's %f accepts a BigDecimal directly, so the message shows the decimal argument
     * without converting it.
     */
    @ODPSFunction
    public Double ACOS(@IsRange(minValue = -1, maxValue = 1) BigDecimal a) {
        if (a == null) {
            return null;
        } else {
            return verify(
                    acos(a),
                    String.format(
                            "ODPS-0121095:Invalid arguments - ACOS func param should be between -1 and 1, now the param is %f",
                            a));
        }
    }

    @ODPSFunction
    public Double ASIN(@IsRange(minValue = -1, maxValue = 1) Double a) {
        if (a == null) {
            return null;
        } else {
            return verify(
                    asin(a),
                    String.format(
                            "ODPS-0121095:Invalid arguments - asin func param should be between -1 and 1, now the param is %f",
                            a));
        }

    }

    @ODPSFunction
    public Double ASIN(@IsRange(minValue = -1, maxValue = 1) BigDecimal a) {
        if (a == null) {
            return null;
        } else {
            return verify(
                    asin(a),
                    String.format(
                            "ODPS-0121095:Invalid arguments - asin func param should be between -1 and 1, now the param is %f",
                            a));
        }

    }

    @ODPSFunction
    public static Long CEIL(BigDecimal a) {
        if (a == null) {
            return null;
        } else {
            // longValueExact throws ArithmeticException when the rounded value does not fit in a
            // long, for example for 1e30.
            return ceil(a).longValueExact();
        }
    }

    /**
     * Same body as CEIL; only the SQL name differs.
     */
    @ODPSFunction
    public static Long CEILING(BigDecimal a) {
        if (a == null) {
            return null;
        } else {
            return ceil(a).longValueExact();
        }
    }

    @ODPSFunction
    public static Long FLOOR(BigDecimal a) {
        if (a == null) {
            return null;
        } else {
            return floor(a).longValueExact();
        }
    }

    /**
     * With a single argument, LOG is the natural logarithm, because it goes through LN rather than
     * the two-argument LOG.
     */
    @ODPSFunction
    public Double LOG(@IsRange(minValue = 0, minIncluded = false) Double a) {
        return LN(a);
    }

    @ODPSFunction
    public Double LN(@IsRange(minValue = 0, minIncluded = false) BigDecimal a) {
        if (a == null) {
            return null;
        } else {
            // The conversion to double drops any digits beyond double precision before the range
            // check in the Double overload runs.
            return LN(a.doubleValue());
        }
    }

    @ODPSFunction
    public Double LN(@IsRange(minValue = 0, minIncluded = false) Double a) {
        if (a == null) {
            return null;
        } else if (a <= 0) {
            // Zero and negative values count as bad data rather than throwing, so the row yields
            // NULL.
            handleBadData(String.format(
                    "Invalid arguments - Unsupported zero or negative param val in ln(val), val is %f", a));
            return null;
        } else {
            return ln(a);
        }
    }

    @ODPSFunction
    public Double LOG(@IsRange(minValue = 0, minIncluded = false) BigDecimal base,
            @IsRange(minValue = 0, minIncluded = false) BigDecimal x) {
        if (base == null || x == null) {
            return null;
        } else {
            // Both decimals are narrowed to double, so every check and the computation run in the
            // Double overload.
            return LOG(base.doubleValue(), x.doubleValue());
        }
    }

    @ODPSFunction
    public Double LOG(@IsRange(minValue = 0, minIncluded = false) Double base,
            @IsRange(minValue = 0, minIncluded = false) Double x) {
        if (base == null || x == null) {
            return null;
        } else if (base <= 0 || base == 1 || x <= 0) {
            handleBadData(String.format(
                    "Invalid arguments - Unsupported zero, one or negative param base in log(base, val), "
                            + "base is: %s, val is: %s",
                    base, x));
            return null;
        } else {
            return verify(
                    log(base, x),
                    String.format(
                            "Data overflow - LOG result is nan or inf, two params are %f and %f ",
                            base,
                            x));
        }
    }

    @ODPSFunction
    public Double LOG(@IsRange(minValue = 0, minIncluded = false) BigDecimal x) {
        if (x == null) {
            return null;
        } else {
            // Like the one-argument Double overload, this ends in LN.
            return LOG(x.doubleValue());
        }
    }

    @ODPSFunction
    public Double SQRT(@IsRange(minValue = 0) Double a) {
        if (a == null) {
            return null;
        } else if (a < 0) {
            handleBadData(String.format("Invalid arguments - "
                    + "Unsupported negative param val in sqrt(val), val is %f",
                    a));
            return null;
        } else {
            return Math.sqrt(a);
        }
    }

    @ODPSFunction
    public Double SQRT(@IsRange(minValue = 0) BigDecimal a) {
        if (a == null) {
            return null;
        } else {
            return SQRT(a.doubleValue());
        }
    }

    /**
     * Uses zero decimal places, so the fraction is cut toward zero: 3.7 gives 3.0 and -3.7 gives
     * -3.0.
     */
    @ODPSFunction
    public Double TRUNC(Double n) {
        return TRUNC(n, 0L);
    }

    @ODPSFunction
    public static BigDecimal TRUNC(BigDecimal a) {
        return TRUNC(a, 0L);
    }

    @ODPSFunction
    public Double TRUNC(Double n, Long decimalPlaces) {
        if (n == null || decimalPlaces == null) {
            return null;
        } else {
            // Moves the cut point to the units place. For n = 14.27 and 1 place this gives about
            // 142.7; for n = 1234 and -2 places it gives 12.34.
            double value = n * Math.pow(10, decimalPlaces);
            // An infinite product, from a huge n or a large number of places, means nothing can be
            // cut at that scale, so n is returned unchanged.
            if (Double.isInfinite(value)) {
                return n;
            }
            if (value != 0) {
                // ROUND_DOWN drops the fraction toward zero, so 142.7 becomes 142 and -142.7
                // becomes -142.
                double result = BigDecimal.valueOf(value)
                        .setScale(0, BigDecimal.ROUND_DOWN)
                        .doubleValue();
                // Shifting back by dividing (or, for negative places, multiplying) by an exact
                // power of ten keeps 142 / 10 at 14.2, where 142 * 0.1 gives 14.200000000000001.
                return decimalPlaces >= 0 ? result / Math.pow(10, decimalPlaces)
                        : result * Math.pow(10, -decimalPlaces);
            } else {
                // A zero product returns plain 0.0, so a -0.0 input never comes back as -0.0.
                return 0.0;
            }
        }
    }

    @ODPSFunction
    public static BigDecimal TRUNC(BigDecimal n, Long decimalPlaces) {
        if (n == null || decimalPlaces == null) {
            return null;
        } else {
            // When the number has no more fractional digits than requested, there is nothing to
            // cut: 12.34 with 2 or 5 places is returned as is.
            if (decimalPlaces >= n.scale()) {
                return n;
            } else {
                // Counts the digits before the decimal point: 123.45 (precision 5, scale 2) has 3,
                // and 0.05 (precision 1, scale 2) has 0.
                int intDigits = n.precision() <= n.scale() ? 0 : n.precision() - n.scale();
                // Cutting at or left of the highest digit removes everything, so 123.45 with -3
                // places gives 0.
                if (decimalPlaces <= -intDigits) {
                    return BigDecimal.ZERO;
                } else {
                    // Both bounds above keep decimalPlaces between -intDigits + 1 and scale - 1,
                    // so the int cast cannot overflow. For example, 123.45 with 1 place gives
                    // 123.4, and with -1 place gives 1.2E+2.
                    return n.setScale((int) decimalPlaces.longValue(),
                            BigDecimal.ROUND_DOWN);
                }
            }
        }
    }

    /**
     * The inherited ascii helper returns Integer and may return null; the wrapper only widens the
     * result to Long.
     */
    @ODPSFunction
    public static Long ASCII(String str) {
        if (str == null) {
            return null;
        } else {
            Integer r = OdpsBuiltInFunctions.ascii(str);
            return r == null ? null : r.longValue();
        }
    }

    @ODPSFunction
    public static Long LENGTH(String str) {
        // A NULL string is passed on to the helper, which decides the result.
        Integer r = OdpsBuiltInFunctions.length(str);
        return r == null ? null : r.longValue();
    }

    /**
     * Return length of string str, in bytes.
     */
    @ODPSFunction
    public static Long LENGTHB(String str) {
        // Calls the inherited lengthhb helper, which counts bytes where LENGTH counts characters.
        Integer r = OdpsBuiltInFunctions.lengthhb(str);
        return r == null ? null : r.longValue();
    }

    @ODPSFunction
    public static Long LENGTH(Binary data) {
        Integer r = OdpsBuiltInFunctions.length(data);
        return r == null ? null : r.longValue();
    }

    /**
     * Void can only hold null, so a NULL-typed argument always gives NULL; forceFold marks the
     * call for folding.
     */
    @ODPSFunction(forceFold = true)
    public static Long LENGTH(Void v) {
        return null;
    }

    @ODPSFunction
    public Long INSTR(String orig, String target) {
        // Every INSTR overload forwards to the matching inherited instr and widens its Integer
        // result.
        Integer r = super.instr(orig, target);
        return r == null ? null : r.longValue();
    }

    @ODPSFunction
    public Long INSTR(String orig, String target, Long start_position) {
        Integer r = super.instr(orig, target, start_position);
        return r == null ? null : r.longValue();
    }

    @ODPSFunction
    public Long INSTR(String orig, String target, Long start_position,
            @IsRange(minValue = 1) Long nth_appearance) {
        Integer r = super.instr(orig, target, start_position, nth_appearance);
        return r == null ? null : r.longValue();
    }

    @ODPSFunction
    public static Long FIND_IN_SET(String query, String set) {
        Integer r = OdpsBuiltInFunctions.findInSet(query, set);
        return r == null ? null : r.longValue();
    }

    /**
     * Both SIZE overloads for collections go through the inherited size helper and widen its
     * count.
     */
    @ODPSFunction
    public static <T> Long SIZE(List<T> a) {
        Integer r = OdpsBuiltInFunctions.size(a);
        return r == null ? null : r.longValue();
    }

    @ODPSFunction
    public static <K, V> Long SIZE(Map<K, V> a) {
        Integer r = OdpsBuiltInFunctions.size(a);
        return r == null ? null : r.longValue();
    }

    @ODPSFunction(forceFold = true)
    public static Long SIZE(Void a) {
        // Even the NULL-typed form asks the helper, so whatever it returns for null decides the
        // result.
        Integer r = OdpsBuiltInFunctions.size(a);
        return r == null ? null : r.longValue();
    }

    @ODPSFunction(isDeterministic = false)
    public static Long HASH(@IsPrimitive Object... value) {
        // Only a null argument array gives 0. Any other call throws UnsupportedOperationException,
        // so no hash is computed in this method.
        if (value == null) {
            return 0L;
        }
        throw new UnsupportedOperationException();
    }

    @ODPSFunction
    public static Long LOCATE(String subStr, String str) {
        Integer r = OdpsBuiltInFunctions.locate(subStr, str);
        return r == null ? null : r.longValue();
    }

    @ODPSFunction
    public static Long LOCATE(String subStr, String str, Long startPos) {
        // startPos is narrowed to int, and a NULL start stays null for the helper.
        Integer r = OdpsBuiltInFunctions
                .locate(subStr, str, startPos == null ? null : startPos.intValue());
        return r == null ? null : r.longValue();
    }

    @ODPSFunction
    public static String CHR(@IsRange(minValue = 0, maxValue = 255) Long c) {
        if (c == null) {
            return null;
        }
        // Out-of-range codes throw rather than going through handleBadData, which fails the query
        // instead of giving NULL.
        if (c < 0 || c > 255) {
            throw new IllegalArgumentException("c must be between 0 and 255 inclusive");
        }
        // The long is unboxed and narrowed to a char with that code, so 65 gives "A".
        return "" + (char) (long) c;
    }

    /**
     * Checks whether c is a valid digit in base. Base 16 accepts 0-9, a-f and A-F. Any other base
     * accepts '0' up to base - 1, so base 8 allows '0'-'7' and base 2 allows '0' and '1'. A
     * character below '0' gives a negative digit and is refused.
     */
    private boolean checkCharValid(char c, Long base) {
        if (base == 16) {
            if (c >= '0' && c <= '9') {
                return true;
            }
            if (c >= 'a' && c <= 'f') {
                return true;
            }
            if (c >= 'A' && c <= 'F') {
                return true;
            }
            return false;
        } else {
            long ch2digit = c - '0';
            long maxDigit = base - 1;
            if (ch2digit >= 0 && ch2digit <= maxDigit) {
                return true;
            }
            return false;
        }
    }

    /**
     * Returns the trimmed input when it can be parsed in base. Otherwise it reports bad data and
     * returns null, which CONV passes on.
     */
    private String checkAndGetValidStr(String input, Long base) {

        if (input == null) {
            handleBadData("Invalid arguments - in function conv, input is NULL");
            return null;
        }
        // Surrounding whitespace is allowed; all later checks see the trimmed text.
        input = input.trim();

        if (input.length() == 0) {
            handleBadData("Invalid arguments - in function conv,"
                    + " input should be digit string, now input string is " + input);
            return null;
        }
        // Only non-negative input is accepted, since the value is later parsed as an unsigned
        // long.
        if (input.charAt(0) == '-') {
            handleBadData("Invalid arguments - Conv func first parameter should be positive,"
                    + " now it is " + input);
            return null;
        }

        // Decimal text with a point or an exponent skips the digit check, so CONV can fall back to
        // a double: "12.7" ends up as 12.
        if (base == 10 && (input.contains(".") || input.contains("e") || input.contains("E"))) {
            return input;
        }
        // it can start with <plus>
        int digitStartIndex = 0;
        // One leading '+' is allowed, which Long.parseUnsignedLong also accepts, but a lone "+" is
        // refused.
        if ('+' == input.charAt(0)) {
            if (1 == input.length()) {
                handleBadData("Invalid arguments - in function conv,"
                        + " input should be digit string, now input string is " + input);
                return null;
            } else {
                digitStartIndex = 1;
            }
        }

        for (int i = digitStartIndex; i < input.length(); i++) {
            if (!checkCharValid(input.charAt(i), base)) {
                handleBadData(
                        "Invalid arguments - Conv func input string contains invalid char "
                                + "at base " + base
                                + ", input string is " + input);
                return null;
            }
        }

        return input;
    }

    /**
     * 2^64, added to a negative long so its 64 bits are read as an unsigned value.
     */
    private static final BigInteger TWO_64 = BigInteger.ONE.shiftLeft(64);

    /**
     * A negative long is shifted up by 2^64, so -1 prints as ffffffffffffffff in base 16 (in
     * lowercase, from BigInteger.toString).
     */
    private String asUnsignedLongString(long l, int radix) {
        BigInteger b = BigInteger.valueOf(l);
        if (b.signum() < 0) {
            b = b.add(TWO_64);
        }
        return b.toString(radix);
    }

    /**
     * Rejects NULLs, then bad bases, then bad digits. It parses the input as an unsigned 64-bit
     * value, falling back to a floored double, and prints that value unsigned in toBase.
     */
    @ODPSFunction
    public String CONV(@NotNull String input, @NotNull Long fromBase, @NotNull Long toBase) {
        if (input == null || fromBase == null || toBase == null) {
            if (input == null) {
                handleBadData("Invalid arguments - in function conv, input is NULL");
                return null;
            } else {
                handleBadData("Invalid arguments - "
                        + "Conv func from_base and to_base can not be NULL");
                return null;
            }
        }

        if (!isValidBase(fromBase) || !isValidBase(toBase)) {
            handleBadData(String.format("Invalid arguments - "
                            + "Conv func only unsupport base"
                            + "[2, 8, 10, 16], now from_base is %s and and to_base is %s",
                    fromBase.toString(), toBase.toString()));
            return null;
        }

        String trimInput = checkAndGetValidStr(input, fromBase);
        if (trimInput == null) {
            return null;
        }

        long inputValue;
        try {
            // Accepts values up to 2^64 - 1: "ff" in base 16 gives 255, which prints as "11111111"
            // in base 2. A larger value throws NumberFormatException.
            inputValue = Long.parseUnsignedLong(trimInput, fromBase.intValue());
        } catch (NumberFormatException nfe) {
            try {
                // Catches decimal text such as "12.7", which becomes 12. It also catches base-10
                // digit strings above 2^64 - 1; these parse as a double, and the cast saturates at
                // Long.MAX_VALUE.
                double inputDouble = Double.parseDouble(trimInput);
                inputValue = (long) Math.floor(inputDouble);
            } catch (NumberFormatException nfe2) {
                // Reports the message of the first (unsigned) parse failure, not the double one.
                handleBadData(nfe.getMessage());
                return null;
            }

        }
        return asUnsignedLongString(inputValue, toBase.intValue());
    }

    /**
     * Rounds half away from zero at decimalPlaces, which may be negative to round left of the
     * point.
     */
    @ODPSFunction
    public Double ROUND(Double n, Long decimalPlaces) {
        if (n == null || decimalPlaces == null) {
            return null;
        } else if (Double.isNaN(n) || Double.isInfinite(n)) {
            return n;
        }

        if (decimalPlaces > 0) {
            Double powRes = Math.pow(10, decimalPlaces);
            // 10^places overflows for more than 308 places. No double has digits that far right,
            // so n is returned unchanged.
            if (Double.isInfinite(powRes)) {
                return n;
            }
            // Shifts the rounding digit to the units place: 1.25 with 1 place becomes 12.5, then
            // floor(13.0) gives 13, and 13 / 10 gives 1.3.
            n *= powRes;

            if (n > 0) {
                n = Math.floor(n + 0.5);
            } else if (n > -0.5) {
                n = 0.0;
            } else {
                n = Math.ceil(n - 0.5);
            }
            return n / powRes;
        } else {
            // For 0 or fewer places the value is divided instead. With 0 places, powRes is 1 and
            // this is plain rounding; 1250 with -2 places becomes 12.5, then 13, then 1300.
            Double powRes = Math.pow(10, -decimalPlaces);
            if (Double.isInfinite(powRes)) {
                // A divisor above about 1e308 makes every finite double round to zero.
                return 0.0;
            }
            n /= powRes;
            if (n > 0) {
                n = Math.floor(n + 0.5);
                // Returns early for positive values; the result matches the shared return below.
                return n * powRes;
            } else if (n > -0.5) {
                n = 0.0;
            } else {
                n = Math.ceil(n - 0.5);
            }
            return n * powRes;
        }
    }

    @ODPSFunction
    public Double ROUND(Double n) {
        if (n == null) {
            return null;
        } else {
            // Rounds half away from zero: 2.5 gives 3.0 and -2.5 gives -3.0. NaN is not < 0, so
            // floor(NaN) returns NaN.
            return (n < 0 ? Math.ceil(n - 0.5) : Math.floor(n + 0.5));
        }
    }

    /**
     * The string operator ||: the values joined, NULL when any is NULL.
     */
    @ODPSFunction
    public static String CONCAT(String... values) {
        StringBuilder sb = new StringBuilder();
        // With no values the loop is skipped and the result is the empty string.
        for (String v : values) {
            if (v == null) {
                return null;
            }
            sb.append(v);
        }
        return sb.toString();
    }

    /**
     * value IN (list...): NULL for a NULL value, or when nothing matches and the list holds a NULL.
     */
    @ODPSFunction
    public static <T> Boolean IN(T value, @VarArgs(minCount = 1) T... list) {
        if (value == null) {
            return null;
        }
        boolean sawNull = false;
        for (T item : list) {
            if (item == null) {
                sawNull = true;
            } else if (ConditionalFunction.sameValue(value, item)) {
                return true;
            }
        }
        // A miss is false only if no NULL was seen: 3 IN (1, 2) is false, but 3 IN (1, NULL) is
        // NULL.
        return sawNull ? null : false;
    }

    /**
     * a when the condition is true, else b (also for a NULL condition).
     */
    @ODPSFunction
    public static <T> T IF(Boolean condition, T a, T b) {
        return Boolean.TRUE.equals(condition) ? a : b;
    }

    @ODPSFunction
    public static Long ABS(Long a) {
        // Long.MIN_VALUE has no positive counterpart, and Math.abs returns it unchanged.
        return a == null ? null : Math.abs(a);
    }

    @ODPSFunction
    public static Double ABS(Double a) {
        return a == null ? null : Math.abs(a);
    }

    @ODPSFunction
    public static BigDecimal ABS(BigDecimal a) {
        // BigDecimal.abs keeps the scale, so -1.50 gives 1.50.
        return a == null ? null : a.abs();
    }

    @ODPSFunction
    public static Double SIN(Double a) {
        return a == null ? null : Math.sin(a);
    }

    @ODPSFunction
    public static Double COS(Double a) {
        return a == null ? null : Math.cos(a);
    }

    @ODPSFunction
    public static Double TAN(Double a) {
        return a == null ? null : Math.tan(a);
    }

    @ODPSFunction
    public static Double COT(Double a) {
        // tan(0) is 0, so COT(0) gives Infinity rather than NULL.
        return a == null ? null : 1 / Math.tan(a);
    }

    @ODPSFunction
    public static Double ATAN(Double a) {
        return a == null ? null : Math.atan(a);
    }

    @ODPSFunction
    public static Double SINH(Double a) {
        return a == null ? null : Math.sinh(a);
    }

    @ODPSFunction
    public static Double COSH(Double a) {
        return a == null ? null : Math.cosh(a);
    }

    @ODPSFunction
    public static Double TANH(Double a) {
        return a == null ? null : Math.tanh(a);
    }

    @ODPSFunction
    public static Double EXP(Double a) {
        return a == null ? null : Math.exp(a);
    }

    @ODPSFunction
    public static Double CBRT(Double a) {
        return a == null ? null : Math.cbrt(a);
    }

    @ODPSFunction
    public static Double RADIANS(Double a) {
        return a == null ? null : Math.toRadians(a);
    }

    @ODPSFunction
    public static Double DEGREES(Double a) {
        return a == null ? null : Math.toDegrees(a);
    }

    @ODPSFunction
    public Double LOG2(@IsRange(minValue = 0, minIncluded = false) Double a) {
        // Goes through the checked two-argument LOG, so zero or negative input becomes bad data
        // and NULL.
        return LOG(2.0, a);
    }

    @ODPSFunction
    public Double LOG10(@IsRange(minValue = 0, minIncluded = false) Double a) {
        return LOG(10.0, a);
    }

    @ODPSFunction
    public static Double POW(Double a, Double b) {
        // No range checks: NaN or an infinity from Math.pow is returned as is, for example POW(-8,
        // 1/3.0) gives NaN.
        return a == null || b == null ? null : Math.pow(a, b);
    }

    @ODPSFunction
    public static Long SIGN(Long a) {
        // Returns -1, 0 or 1 as a Long.
        return a == null ? null : (long) Long.signum(a);
    }

    @ODPSFunction
    public static Double SIGN(Double a) {
        // Math.signum keeps -0.0 and NaN as they are.
        return a == null ? null : Math.signum(a);
    }

    /**
     * n! for 0 <= n <= 20 (21! overflows a BIGINT); NULL (bad data) otherwise.
     */
    @ODPSFunction
    public Long FACTORIAL(Long n) {
        if (n == null) {
            return null;
        }
        if (n < 0 || n > 20) {
            handleBadData("Invalid arguments - factorial(n) needs 0 <= n <= 20, now n is " + n);
            return null;
        }
        // Starting at 2 makes 0! and 1! equal 1; 5 gives 120, and 20 gives 2432902008843176640,
        // which still fits in a long.
        long r = 1;
        for (long i = 2; i <= n; i++) {
            r *= i;
        }
        return r;
    }

    @ODPSFunction
    public static Long SHIFTLEFT(Long a, Long b) {
        // Java uses only the low 6 bits of the shift count: 1 shifted by 64 gives 1, and a count
        // of -1 shifts by 63.
        return a == null || b == null ? null : a << b;
    }

    @ODPSFunction
    public static Long SHIFTRIGHT(Long a, Long b) {
        // An arithmetic shift keeps the sign: -8 >> 1 gives -4.
        return a == null || b == null ? null : a >> b;
    }

    @ODPSFunction
    public static Long SHIFTRIGHTUNSIGNED(Long a, Long b) {
        // A logical shift fills with zeros: -8 >>> 1 gives 9223372036854775804.
        return a == null || b == null ? null : a >>> b;
    }

    /**
     * GROUPING(key): 1 when the row's grouping set leaves the key out, else 0; GROUPING_ID(k1, ...):
     * the GROUPING bits of the keys, k1's the highest. The compiler rewrites both into BITAND,
     * BITOR and SHIFTLEFT over the aggregate's grouping id (GroupingSetsFunctionProcessor), so they
     * are never evaluated.
     */
    @ODPSFunction
    public static Long GROUPING(Object key) {
        throw new UnsupportedOperationException();
    }

    @ODPSFunction
    public static Long GROUPING_ID(@VarArgs(minCount = 1) Object... keys) {
        throw new UnsupportedOperationException();
    }

    @ODPSFunction
    public static Long BITAND(Long a, Long b) {
        // BITAND and BITOR delegate to BuiltInBitOperators, which decides their NULL handling.
        return BuiltInBitOperators.BITAND(a, b);
    }

    @ODPSFunction
    public static Long BITOR(Long a, Long b) {
        return BuiltInBitOperators.BITOR(a, b);
    }

    @ODPSFunction
    public static Double BROUND(Double n) {
        // Zero places rounds to a whole number, half to even.
        return BROUND(n, 0L);
    }

    /**
     * ROUND with half to even: 2.5 gives 2.0 and 3.5 gives 4.0.
     */
    @ODPSFunction
    public static Double BROUND(Double n, Long decimalPlaces) {
        if (n == null || decimalPlaces == null) {
            return null;
        }
        if (Double.isNaN(n) || Double.isInfinite(n)) {
            return n;
        }
        // BigDecimal.valueOf starts from the printed decimal, so 2.675 with 2 places gives 2.68
        // rather than rounding the binary value just below 2.675. Negative places also work: 25
        // with -1 gives 20.0.
        return BigDecimal.valueOf(n).setScale(decimalPlaces.intValue(), RoundingMode.HALF_EVEN)
                .doubleValue();
    }

    @ODPSFunction
    public static String BIN(Long a) {
        // Negative values print their two's complement bits, so -1 gives 64 ones; 5 gives "101".
        return a == null ? null : Long.toBinaryString(a);
    }

    @ODPSFunction
    public static String HEX(Long a) {
        // Negative values print all 16 hex digits: -1 gives "FFFFFFFFFFFFFFFF", and 255 gives
        // "FF".
        return a == null ? null : Long.toHexString(a).toUpperCase();
    }

    /**
     * The hexadecimal digits of the string's UTF-8 bytes.
     */
    @ODPSFunction
    public static String HEX(String a) {
        if (a == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : a.getBytes(StandardCharsets.UTF_8)) {
            // For a negative Byte, %X adds 2^8, so each byte prints as two digits: "A" gives "41"
            // and "é" gives "C3A9".
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    @ODPSFunction
    public Binary UNHEX(String a) {
        if (a == null) {
            return null;
        }
        // Requires an even count of hexadecimal digits. An empty string passes the check and gives
        // an empty Binary.
        if (a.length() % 2 != 0 || !a.matches("[0-9a-fA-F]*")) {
            handleBadData("Invalid arguments - unhex needs pairs of hexadecimal digits, now it is " + a);
            return null;
        }
        byte[] bytes = new byte[a.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Each pair is parsed in base 16 and narrowed to a byte, so "FF" becomes 255 and then
            // (byte) -1.
            bytes[i] = (byte) Integer.parseInt(a.substring(2 * i, 2 * i + 2), 16);
        }
        return new Binary(bytes);
    }

    @ODPSFunction
    public static String MD5(String a) {
        if (a == null) {
            return null;
        }
        try {
            // BigInteger(1, ...) reads the digest as a positive number, and %032x pads it to 32
            // lowercase digits so leading zero bytes are kept.
            return String.format("%032x", new BigInteger(1,
                    MessageDigest.getInstance("MD5").digest(a.getBytes(StandardCharsets.UTF_8))));
        } catch (NoSuchAlgorithmException e) {
            // Java SE requires MD5 to be available, so this wraps a checked exception that calling
            // code otherwise has to handle.
            throw new IllegalStateException(e);
        }
    }

    @ODPSFunction
    public static String TO_CHAR(Long a) {
        return a == null ? null : a.toString();
    }

    @ODPSFunction
    public static String TO_CHAR(Double a) {
        // Double.toString switches to exponent form for large and small magnitudes: 1e10 prints as
        // "1.0E10".
        return a == null ? null : a.toString();
    }

    @ODPSFunction
    public static String TO_CHAR(BigDecimal a) {
        // toPlainString never uses an exponent, so 1E+3 prints as "1000".
        return a == null ? null : a.toPlainString();
    }

    @ODPSFunction
    public static String TO_CHAR(Boolean a) {
        return a == null ? null : a.toString();
    }

    @ODPSFunction
    public static String TOUPPER(String a) {
        return a == null ? null : a.toUpperCase();
    }

    @ODPSFunction
    public static String TOLOWER(String a) {
        return a == null ? null : a.toLowerCase();
    }

    /**
     * The string without its leading and trailing spaces.
     */
    @ODPSFunction
    public static String TRIM(String a) {
        // Only the space character is removed; tabs and newlines stay, unlike String.trim.
        return a == null ? null : a.replaceAll("^ +| +$", "");
    }

    @ODPSFunction
    public static String LTRIM(String a) {
        return a == null ? null : a.replaceAll("^ +", "");
    }

    @ODPSFunction
    public static String RTRIM(String a) {
        return a == null ? null : a.replaceAll(" +$", "");
    }

    @ODPSFunction
    public static String REVERSE(String a) {
        // StringBuilder.reverse keeps each surrogate pair in order, so characters outside the BMP
        // survive the reversal.
        return a == null ? null : new StringBuilder(a).reverse().toString();
    }

    @ODPSFunction
    public static String REPEAT(String a, Long n) {
        if (a == null || n == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // A count of zero or less leaves the loop unrun and gives "".
        for (long i = 0; i < n; i++) {
            sb.append(a);
        }
        return sb.toString();
    }

    @ODPSFunction
    public static String SUBSTR(String str, Long start) {
        // Passing the full length as the length takes everything from start to the end.
        return str == null || start == null ? null : substr(str, start, str.length());
    }

    @ODPSFunction
    public static String SUBSTR(String str, Long start, Long length) {
        return str == null || start == null || length == null ? null : substr(str, start, length);
    }

    /**
     * The part of str before the count-th separator, or for a negative count after the count-th
     * one from the end; all of str when there are fewer.
     */
    @ODPSFunction
    public static String SUBSTRING_INDEX(String str, String separator, Long count) {
        if (str == null || separator == null || count == null) {
            return null;
        }
        // A zero count or an empty separator gives the empty string rather than str.
        if (count == 0 || separator.isEmpty()) {
            return "";
        }
        // Forward scans begin just before index 0; backward scans begin at the end of str.
        int pos = count > 0 ? -1 : str.length();
        for (long n = 0; n < Math.abs(count); n++) {
            // For "a.b.c", "." and count 2, matches at 1 and 3 give "a.b". For count -2,
            // lastIndexOf finds 3 and then 1, giving "b.c". Once a match sits at index 0, nothing
            // is left to search before it.
            pos = count > 0 ? str.indexOf(separator, pos + 1)
                    : pos == 0 ? -1 : str.lastIndexOf(separator, pos - 1);
            if (pos < 0) {
                return str;
            }
        }
        return count > 0 ? str.substring(0, pos) : str.substring(pos + separator.length());
    }

    /**
     * Each character of str found in from replaced by the one at its place in to, or dropped
     * when to is shorter.
     */
    @ODPSFunction
    public static String TRANSLATE(String str, String from, String to) {
        if (str == null || from == null || to == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (char c : str.toCharArray()) {
            // indexOf takes the first place of c in from, so for duplicates in from the earliest
            // mapping wins. TRANSLATE("abc", "ab", "x") gives "xc".
            int i = from.indexOf(c);
            if (i < 0) {
                sb.append(c);
            } else if (i < to.length()) {
                sb.append(to.charAt(i));
            }
        }
        return sb.toString();
    }

    /**
     * How many characters of a occur in b.
     */
    @ODPSFunction
    public static Long CHAR_MATCHCOUNT(String a, String b) {
        if (a == null || b == null) {
            return null;
        }
        // Repeats in a each count, so ("aab", "a") gives 2. The comparison is per UTF-16 char.
        return a.chars().filter(c -> b.indexOf(c) >= 0).count();
    }

    @ODPSFunction
    public static String KEYVALUE(String str, String key) {
        // Uses ";" between entries and ":" inside each, so "a:1;b:2" with key "b" gives "2".
        return KEYVALUE(str, ";", ":", key);
    }

    /**
     * The value of key in str, whose entries are split at split1 and each into key and value at
     * split2; NULL when the key is absent.
     */
    @ODPSFunction
    public static String KEYVALUE(String str, String split1, String split2, String key) {
        if (str == null || split1 == null || split2 == null || key == null) {
            return null;
        }
        // How entries are split and duplicate keys resolved is decided by the inherited
        // STR_TO_MAP.
        Map<String, String> map = STR_TO_MAP(str, split1, split2);
        return map.get(key);
    }

    @ODPSFunction
    public static String CONCAT_WS(String separator, String... values) {
        // Arrays.asList wraps the varargs so both forms share one implementation.
        return CONCAT_WS(separator, Arrays.asList(values));
    }

    /**
     * The values joined by separator, NULL values left out.
     */
    @ODPSFunction
    public static String CONCAT_WS(String separator, List<String> values) {
        if (separator == null || values == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String v : values) {
            if (v != null) {
                // The separator goes only between kept values: ("-", "a", NULL, "b") gives "a-b",
                // and all-NULL values give "".
                sb.append(first ? "" : separator).append(v);
                first = false;
            }
        }
        return sb.toString();
    }

    /**
     * str split at the regular expression pattern, trailing empty parts dropped.
     */
    @ODPSFunction
    public static List<String> SPLIT(String str, String pattern) {
        // The "|" check runs before the NULL check, so it throws even when str is NULL.
        if ("|".equals(pattern)) {
            throw new IllegalArgumentException("pattern cannot be '|'");
        }
        if (str == null || pattern == null) {
            return null;
        }
        // The fixed-size Arrays.asList view is copied into an ArrayList, which can be modified.
        return new ArrayList<>(Arrays.asList(str.split(posixCharClassToJava(pattern))));
    }

    @ODPSFunction
    public static String REGEXP_EXTRACT(String source, String pattern) {
        // With no group given, the first capture group is returned.
        return REGEXP_EXTRACT(source, pattern, 1L);
    }

    /**
     * The group of the first match of pattern in source (0 for the whole match); NULL when
     * nothing matches.
     */
    @ODPSFunction
    public static String REGEXP_EXTRACT(String source, String pattern, Long group) {
        if (source == null || pattern == null || group == null) {
            return null;
        }
        Matcher m = Pattern.compile(posixCharClassToJava(pattern)).matcher(source);
        if (!m.find()) {
            return null;
        }
        // The group is checked only after a match is found, so a missing match gives NULL even for
        // a bad group number.
        if (group < 0 || group > m.groupCount()) {
            throw new IllegalArgumentException("Invalid arguments - regexp_extract has no group "
                    + group + " in " + pattern);
        }
        return m.group(group.intValue());
    }

    @ODPSFunction
    public static Long REGEXP_INSTR(String source, String pattern) {
        // Defaults are start 1, first occurrence and returnOption 0 (start position).
        return REGEXP_INSTR(source, pattern, 1L, 1L, 0L);
    }

    @ODPSFunction
    public static Long REGEXP_INSTR(String source, String pattern, Long start) {
        return REGEXP_INSTR(source, pattern, start, 1L, 0L);
    }

    @ODPSFunction
    public static Long REGEXP_INSTR(String source, String pattern, Long start, Long nth) {
        return REGEXP_INSTR(source, pattern, start, nth, 0L);
    }

    /**
     * The 1-based position where the nth match from start begins (returnOption 0) or the one
     * after its end (1); NULL when there is none.
     */
    @ODPSFunction
    public static Long REGEXP_INSTR(String source, String pattern, Long start, Long nth,
            Long returnOption) {
        // nthMatch handles NULL and range checks for the first four arguments; returnOption is
        // checked only once a match exists.
        Matcher m = nthMatch(source, pattern, start, nth);
        if (m == null || returnOption == null) {
            return null;
        }
        if (returnOption < 0 || returnOption > 1) {
            throw new IllegalArgumentException("illegal return option");
        }
        // Matcher positions are 0-based with an exclusive end. In "abc" with pattern "b", option 0
        // gives 2 and option 1 gives 3.
        return (long) (returnOption == 0 ? m.start() : m.end()) + 1;
    }

    @ODPSFunction
    public static String REGEXP_SUBSTR(String source, String pattern) {
        return REGEXP_SUBSTR(source, pattern, 1L, 1L);
    }

    @ODPSFunction
    public static String REGEXP_SUBSTR(String source, String pattern, Long start) {
        return REGEXP_SUBSTR(source, pattern, start, 1L);
    }

    /**
     * The text of the nth match of pattern in source from the 1-based position start.
     */
    @ODPSFunction
    public static String REGEXP_SUBSTR(String source, String pattern, Long start, Long nth) {
        Matcher m = nthMatch(source, pattern, start, nth);
        return m == null ? null : m.group();
    }

    /**
     * The matcher at the nth match of pattern in source from the 1-based position start; null
     * when an argument is NULL or there is no such match.
     */
    private static Matcher nthMatch(String source, String pattern, Long start, Long nth) {
        if (source == null || pattern == null || start == null || nth == null) {
            return null;
        }
        // These checks throw rather than giving NULL, and they come after the NULL check so NULLs
        // still give NULL.
        if (pattern.isEmpty() || start < 1 || nth < 1) {
            throw new IllegalArgumentException("Invalid arguments - empty pattern, start "
                    + start + " or occurrence " + nth);
        }
        Matcher m = Pattern.compile(posixCharClassToJava(pattern)).matcher(source);
        // find(int) resets the matcher and searches from the 0-based index. In "abcabc", "b" from
        // start 3 searches from index 2 and finds index 4.
        if (start > source.length() || !m.find(start.intValue() - 1)) {
            return null;
        }
        // Each further find continues after the previous match, so matches do not overlap.
        for (long i = 1; i < nth; i++) {
            if (!m.find()) {
                return null;
            }
        }
        return m;
    }

    @ODPSFunction
    public static Long REGEXP_COUNT(String source, String pattern) {
        return REGEXP_COUNT(source, pattern, 1L);
    }

    /**
     * How many times pattern matches in source from the 1-based position start.
     */
    @ODPSFunction
    public static Long REGEXP_COUNT(String source, String pattern, Long start) {
        long count = 0;
        // Counts the first match from nthMatch plus each further find: "aaa" with "a" gives 3.
        for (Matcher m = nthMatch(source, pattern, start, 1L); m != null; m = m.find() ? m : null) {
            count++;
        }
        // A NULL argument makes nthMatch return null, so the loop counts 0. That case is then
        // reported as NULL instead of 0.
        return source == null || pattern == null || start == null ? null : count;
    }

    @ODPSFunction
    public static String REGEXP_REPLACE(String source, String pattern, String replacement) {
        // Occurrence 0 means every match is replaced.
        return REGEXP_REPLACE(source, pattern, replacement, 0L);
    }

    /**
     * source with the occurrence-th match of pattern (every match for 0) replaced; the
     * replacement may name groups as $1.
     */
    @ODPSFunction
    public static String REGEXP_REPLACE(String source, String pattern, String replacement,
            Long occurrence) {
        // A negative occurrence gives NULL rather than an error.
        if (source == null || pattern == null || replacement == null || occurrence == null
                || occurrence < 0) {
            return null;
        }
        Matcher m = Pattern.compile(posixCharClassToJava(pattern)).matcher(source);
        if (occurrence == 0) {
            // replaceAll expands $n group references in the replacement.
            return m.replaceAll(replacement);
        }
        StringBuffer sb = new StringBuffer();
        // Walks the matches and rewrites only the nth one. If there are fewer matches, nothing is
        // appended and appendTail returns the whole source. For example, ("a-b-c", "-", "+", 2)
        // gives "a-b+c".
        for (long n = 1; m.find(); n++) {
            if (n == occurrence) {
                m.appendReplacement(sb, replacement);
                break;
            }
        }
        return m.appendTail(sb).toString();
    }

    @ODPSFunction
    public static String SOUNDEX(String word) {
        // Uses the commons-codec Soundex coding, so "Robert" gives "R163".
        return word == null ? null : new Soundex().encode(word);
    }

    /**
     * The value at the JSON path ($.a.b[0] ...) in json: a string as it is, other values as JSON
     * text; NULL when the path leads nowhere.
     */
    @ODPSFunction
    public static String GET_JSON_OBJECT(String json, String path) {
        if (json == null || path == null) {
            return null;
        }
        // fastjson parses the text and evaluates the path. A string value's toString is the string
        // itself, while objects and arrays print as JSON text.
        Object result = JSONPath.eval(JSONObject.parse(json), path);
        return result == null ? null : result.toString();
    }

    @ODPSFunction(isDeterministic = false)
    public static String UUID() {
        // A random (version 4) UUID in its 36-character text form, new on every call.
        return java.util.UUID.randomUUID().toString();
    }

    /**
     * Created once when the class loads, so ids from one process share this prefix.
     */
    private static final String UNIQUE_ID_SEED = java.util.UUID.randomUUID().toString();
    /**
     * Shared by all threads; getAndIncrement keeps every number distinct.
     */
    private static final AtomicLong UNIQUE_ID_SEQ = new AtomicLong();

    /**
     * An id unique in and across runs: a random seed of this process and a counter.
     */
    @ODPSFunction(isDeterministic = false)
    public static String UNIQUE_ID() {
        // Printed unsigned, so after passing Long.MAX_VALUE the suffix keeps growing without a
        // minus sign. Calls give seed_0, seed_1 and so on.
        return UNIQUE_ID_SEED + '_' + Long.toUnsignedString(UNIQUE_ID_SEQ.getAndIncrement());
    }

    @ODPSFunction
    public static <T> T NVL(T value, T defaultValue) {
        return value != null ? value : defaultValue;
    }

    @ODPSFunction
    public static <T> T COALESCE(@VarArgs(minCount = 1) T... values) {
        // Returns the first non-NULL value; all NULLs give NULL.
        for (T v : values) {
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /**
     * The largest value, NULLs left out.
     */
    @ODPSFunction
    public static <@IsPrimitive @IsComparable T extends Comparable<T>> T GREATEST(
            @VarArgs(minCount = 1) T... values) {
        T best = null;
        for (T v : values) {
            // The strict comparison keeps the first of equal values; all NULLs give NULL.
            if (v != null && (best == null || v.compareTo(best) > 0)) {
                best = v;
            }
        }
        return best;
    }

    /**
     * The smallest value, NULLs left out.
     */
    @ODPSFunction
    public static <@IsPrimitive @IsComparable T extends Comparable<T>> T LEAST(
            @VarArgs(minCount = 1) T... values) {
        T best = null;
        for (T v : values) {
            // Mirrors GREATEST with the comparison reversed.
            if (v != null && (best == null || v.compareTo(best) < 0)) {
                best = v;
            }
        }
        return best;
    }

    /**
     * The nth (1-based) of the values in ascending order, NULLs first.
     */
    @ODPSFunction
    public static <@IsPrimitive @IsComparable T extends Comparable<T>> T ORDINAL(Long nth,
            @VarArgs(minCount = 1) T... values) {
        // An nth outside 1 to the number of values gives NULL rather than an error.
        if (nth == null || nth < 1 || nth > values.length) {
            return null;
        }
        // Sorting a clone leaves the caller's varargs array in its original order.
        T[] sorted = values.clone();
        // NULLs sort first: for (2, NULL, 1), nth 1 gives NULL and nth 2 gives 1.
        Arrays.sort(sorted, Comparator.nullsFirst(Comparator.<T>naturalOrder()));
        return sorted[nth.intValue() - 1];
    }

    /**
     * The part (HOST, PATH, QUERY, REF, PROTOCOL, AUTHORITY, FILE or USERINFO) of the URL.
     */
    @ODPSFunction
    public String PARSE_URL(String url, String part) {
        if (url == null || part == null) {
            return null;
        }
        URI uri;
        try {
            // java.net.URI does the parsing; a syntax error becomes bad data and NULL.
            uri = new URI(url);
        } catch (URISyntaxException e) {
            handleBadData("Invalid arguments - parse_url of " + url + ": " + e.getMessage());
            return null;
        }
        // The part name is matched case-insensitively.
        switch (part.toUpperCase()) {
            case "HOST":
                // getHost is null when the authority cannot be read as a host, so HOST can be NULL
                // for a valid URI.
                return uri.getHost();
            case "PATH":
                // The raw forms keep percent escapes such as %20 as written.
                return uri.getRawPath();
            case "QUERY":
                return uri.getRawQuery();
            case "REF":
                return uri.getRawFragment();
            case "PROTOCOL":
                return uri.getScheme();
            case "AUTHORITY":
                return uri.getRawAuthority();
            case "FILE":
                return uri.getRawQuery() == null ? uri.getRawPath()
                        : uri.getRawPath() + "?" + uri.getRawQuery();
            case "USERINFO":
                return uri.getRawUserInfo();
            default:
                handleBadData("Invalid arguments - parse_url has no part " + part);
                return null;
        }
    }

    /**
     * The birthday of an 18-digit (or old 15-digit, 19yymmdd) ID card number.
     */
    @ODPSFunction
    public Date GET_IDCARD_BIRTHDAY(String id) {
        if (id == null) {
            return null;
        }
        // In an 18-character id, characters 6-13 hold yyyyMMdd; in a 15-character id, characters
        // 6-11 hold yyMMdd, prefixed with 19. Any other length leaves null.
        String birthday = id.length() == 18 ? id.substring(6, 14)
                : id.length() == 15 ? "19" + id.substring(6, 12) : null;
        try {
            // String.valueOf turns a null birthday into "null", which fails to parse, so a wrong
            // length ends as bad data. BASIC_ISO_DATE resolves strictly, so a date like 19900230
            // is refused.
            LocalDate date = LocalDate.parse(String.valueOf(birthday),
                    DateTimeFormatter.BASIC_ISO_DATE);
            // Midnight of the birthday in the configured time zone.
            return Date.from(date.atStartOfDay(tz.toZoneId()).toInstant());
        } catch (DateTimeParseException e) {
            handleBadData("Invalid arguments - not an ID card number: " + id);
            return null;
        }
    }

    /**
     * The age in years (this year less the year of birth) of an ID card's holder.
     */
    @ODPSFunction(isDeterministic = false)
    public Long GET_IDCARD_AGE(String id) {
        Date birthday = GET_IDCARD_BIRTHDAY(id);
        if (birthday == null) {
            return null;
        }
        ZoneId zone = tz.toZoneId();
        // Only the years are compared, so someone born 1990-12-31 is 34 throughout 2024.
        // LocalDate.now reads the clock, which is why the function is marked non-deterministic.
        return (long) (LocalDate.now(zone).getYear()
                - birthday.toInstant().atZone(zone).getYear());
    }

    /**
     * "M" or "F" by the parity of an ID card's sequence digit.
     */
    @ODPSFunction
    public String GET_IDCARD_SEX(String id) {
        // Reusing the birthday check means id is non-NULL and 15 or 18 characters long before
        // charAt runs.
        if (GET_IDCARD_BIRTHDAY(id) == null) {
            return null;
        }
        // The sequence digit sits at index 16 in 18-character ids and 14 in 15-character ids.
        char c = id.charAt(id.length() == 18 ? 16 : 14);
        // An odd digit gives "M" ('7' gives M) and an even one gives "F" ('4' gives F).
        return (c - '0') % 2 == 1 ? "M" : "F";
    }

    /**
     * The row number of a scalar subquery's row; a second row fails the query with message.
     */
    @ODPSFunction
    public static Long ONE_OR_ERROR(Long rowNumber, String message) {
        // NULL and 1 pass through; any other row number throws with the caller's message.
        if (rowNumber != null && rowNumber != 1) {
            throw new IllegalArgumentException(message);
        }
        return rowNumber;
    }

}
