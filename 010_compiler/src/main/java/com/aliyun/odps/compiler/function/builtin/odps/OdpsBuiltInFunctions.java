package com.aliyun.odps.compiler.function.builtin.odps;

import com.aliyun.odps.compiler.function.IsPrimitive;
import com.aliyun.odps.compiler.function.IsRange;
import com.aliyun.odps.compiler.function.NotNull;
import com.aliyun.odps.compiler.function.VarArgs;
import com.aliyun.odps.data.Binary;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;

public class OdpsBuiltInFunctions extends BuiltInFunctions {

    @ODPSFunction
    public Double ACOS(@IsRange(minValue = -1, maxValue = 1) Double a) {
        if (a == null) {
            return null;
        } else {
            // verify checks acos(a) and reports the formatted message when the result is not
            // usable.
            return verify(
                    acos(a),
                    String.format(
                            "ODPS-0121095:Invalid arguments - ACOS func param should be between -1 and 1, now the param is %f",
                            a));
        }
    }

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
            // long, instead of wrapping.
            return ceil(a).longValueExact();
        }
    }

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

    @ODPSFunction
    public Double LOG(@IsRange(minValue = 0, minIncluded = false) Double a) {
        // Single-argument LOG is the natural logarithm.
        return LN(a);
    }

    @ODPSFunction
    public Double LN(@IsRange(minValue = 0, minIncluded = false) BigDecimal a) {
        if (a == null) {
            return null;
        } else {
            return LN(a.doubleValue());
        }
    }

    @ODPSFunction
    public Double LN(@IsRange(minValue = 0, minIncluded = false) Double a) {
        if (a == null) {
            return null;
        } else if (a <= 0) {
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
            // Negative input was handled above, so the result is never NaN from a negative
            // argument.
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
            // Shifts the kept digits left of the point; e.g. 3.14159 with 2 places gives 314.159.
            double value = n * Math.pow(10, decimalPlaces);
            // When the shift overflows, the value is returned unchanged.
            if (Double.isInfinite(value)) {
                return n;
            }
            if (value != 0) {
                // ROUND_DOWN cuts toward zero, so -314.159 becomes -314, then shifts back to
                // -3.14.
                double result = BigDecimal.valueOf(value)
                        .setScale(0, BigDecimal.ROUND_DOWN)
                        .doubleValue();
                // Shifting back by dividing (or, for negative places, multiplying) by an exact
                // power of ten keeps 142 / 10 at 14.2, where 142 * 0.1 gives 14.200000000000001.
                return decimalPlaces >= 0 ? result / Math.pow(10, decimalPlaces)
                        : result * Math.pow(10, -decimalPlaces);
            } else {
                return 0.0;
            }
        }
    }

    @ODPSFunction
    public static BigDecimal TRUNC(BigDecimal n, Long decimalPlaces) {
        if (n == null || decimalPlaces == null) {
            return null;
        } else {
            // If the number already has no more fraction digits than asked, nothing is cut.
            if (decimalPlaces >= n.scale()) {
                return n;
            } else {
                // Digits left of the point; e.g. 123.45 has precision 5 and scale 2, giving 3.
                int intDigits = n.precision() <= n.scale() ? 0 : n.precision() - n.scale();
                // Cutting at or past every integer digit leaves zero; e.g. 123.45 with -3 places
                // gives 0.
                if (decimalPlaces <= -intDigits) {
                    return BigDecimal.ZERO;
                } else {
                    // Negative places also work: 123.45 with -1 gives 1.2E+2, the value 120.
                    return n.setScale((int) decimalPlaces.longValue(),
                            BigDecimal.ROUND_DOWN);
                }
            }
        }
    }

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
        Integer r = OdpsBuiltInFunctions.length(str);
        return r == null ? null : r.longValue();
    }

    /**
     * Return length of string str, in bytes.
     */
    @ODPSFunction
    public static Long LENGTHB(String str) {
        Integer r = OdpsBuiltInFunctions.lengthhb(str);
        return r == null ? null : r.longValue();
    }

    @ODPSFunction
    public static Long LENGTH(Binary data) {
        Integer r = OdpsBuiltInFunctions.length(data);
        return r == null ? null : r.longValue();
    }

    @ODPSFunction(forceFold = true)
    public static Long LENGTH(Void v) {
        return null;
    }

    @ODPSFunction
    public Long INSTR(String orig, String target) {
        Integer r = super.instr(orig, target);
        return r == null ? null : r.longValue();
    }

    @ODPSFunction
    public Long INSTR(String orig, String target, Long start_position) {
        Integer r = super.instr(orig, target, start_position);
        return r == null ? null : r.longValue();
    }

    /**
     * nth_appearance is declared to start at 1.
     */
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
        Integer r = OdpsBuiltInFunctions.size(a);
        return r == null ? null : r.longValue();
    }

    @ODPSFunction(isDeterministic = false)
    public static Long HASH(@IsPrimitive Object... value) {
        // Only a null varargs array is answered here, with 0; any real call throws.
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
        Integer r = OdpsBuiltInFunctions
                .locate(subStr, str, startPos == null ? null : startPos.intValue());
        return r == null ? null : r.longValue();
    }

    @ODPSFunction
    public static String CHR(@IsRange(minValue = 0, maxValue = 255) Long c) {
        if (c == null) {
            return null;
        }
        // Out-of-range codes throw instead of reporting bad data and returning NULL.
        if (c < 0 || c > 255) {
            throw new IllegalArgumentException("c must be between 0 and 255 inclusive");
        }
        // The code is cast to a single char; e.g. 65 gives "A".
        return "" + (char) (long) c;
    }

    private boolean checkCharValid(char c, Long base) {
        // Base 16 accepts digits and both cases of a through f.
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
            // Other bases accept only characters from '0' up to base - 1; e.g. base 8 allows 0 to
            // 7.
            long ch2digit = c - '0';
            long maxDigit = base - 1;
            if (ch2digit >= 0 && ch2digit <= maxDigit) {
                return true;
            }
            return false;
        }
    }

    private String checkAndGetValidStr(String input, Long base) {

        if (input == null) {
            handleBadData("Invalid arguments - in function conv, input is NULL");
            return null;
        }
        // Surrounding whitespace is ignored before every check below.
        input = input.trim();

        if (input.length() == 0) {
            handleBadData("Invalid arguments - in function conv,"
                    + " input should be digit string, now input string is " + input);
            return null;
        }
        // A leading minus sign is always rejected, so input values are treated as non-negative.
        if (input.charAt(0) == '-') {
            handleBadData("Invalid arguments - Conv func first parameter should be positive,"
                    + " now it is " + input);
            return null;
        }

        // Base-10 decimal or exponent forms skip the digit check and are parsed later as a double.
        if (base == 10 && (input.contains(".") || input.contains("e") || input.contains("E"))) {
            return input;
        }
        // it can start with <plus>
        int digitStartIndex = 0;
        // A lone '+' has no digits and is rejected; otherwise digits start after it.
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
     * 2^64, added to a negative long to read its bits as unsigned.
     */
    private static final BigInteger TWO_64 = BigInteger.ONE.shiftLeft(64);

    private String asUnsignedLongString(long l, int radix) {
        BigInteger b = BigInteger.valueOf(l);
        if (b.signum() < 0) {
            // Example: -1 becomes 18446744073709551615, so base 16 prints ffffffffffffffff.
            b = b.add(TWO_64);
        }
        return b.toString(radix);
    }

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

        // Both bases must pass isValidBase before any parsing.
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
            // parseUnsignedLong takes a leading '+' and values up to 2^64 - 1.
            inputValue = Long.parseUnsignedLong(trimInput, fromBase.intValue());
        } catch (NumberFormatException nfe) {
            // Fallback for decimal or exponent input and for values too large; a double is floored
            // toward negative infinity, e.g. "12.7" gives 12.
            try {
                double inputDouble = Double.parseDouble(trimInput);
                inputValue = (long) Math.floor(inputDouble);
            } catch (NumberFormatException nfe2) {
                // The first parse error is reported, not the fallback's.
                handleBadData(nfe.getMessage());
                return null;
            }

        }
        return asUnsignedLongString(inputValue, toBase.intValue());
    }

    @ODPSFunction
    public Double ROUND(Double n, Long decimalPlaces) {
        if (n == null || decimalPlaces == null) {
            return null;
        } else if (Double.isNaN(n) || Double.isInfinite(n)) {
            return n;
        }

        if (decimalPlaces > 0) {
            // A scale too large to represent leaves the value as is.
            Double powRes = Math.pow(10, decimalPlaces);
            if (Double.isInfinite(powRes)) {
                return n;
            }
            n *= powRes;

            // Half rounds away from zero; e.g. 2.345 with 2 places gives 234.5, then 235, then
            // 2.35.
            if (n > 0) {
                n = Math.floor(n + 0.5);
            } else if (n > -0.5) {
                n = 0.0;
            } else {
                n = Math.ceil(n - 0.5);
            }
            return n / powRes;
        } else {
            Double powRes = Math.pow(10, -decimalPlaces);
            if (Double.isInfinite(powRes)) {
                // Rounding to more integer places than a double can scale yields 0.0.
                return 0.0;
            }
            // Negative places round to tens, hundreds and so on; e.g. 1250 with -2 gives 12.5,
            // then 13, then 1300.
            n /= powRes;
            if (n > 0) {
                n = Math.floor(n + 0.5);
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
            // Half away from zero with no places: -2.5 gives -3.0 and 2.5 gives 3.0.
            return (n < 0 ? Math.ceil(n - 0.5) : Math.floor(n + 0.5));
        }
    }

    /**
     * The string operator ||: the values joined, NULL when any is NULL.
     */
    @ODPSFunction
    public static String CONCAT(String... values) {
        StringBuilder sb = new StringBuilder();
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
        return sawNull ? null : false;
    }

    /**
     * a when the condition is true, else b (also for a NULL condition).
     */
    @ODPSFunction
    public static <T> T IF(Boolean condition, T a, T b) {
        return Boolean.TRUE.equals(condition) ? a : b;
    }

}
