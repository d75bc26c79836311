package com.aliyun.odps.xlib.common.expression;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

/**
 * The SQL-style built-in functions the expression evaluator calls (string, number and cast
 * functions). String positions given here are 0-based; a negative start counts from the end.
 */
public class LogicFuncEvaluateUtil {

    /** True when the regular expression matches somewhere in s. */
    public static boolean rlike(String s, String regex) {
        // find() looks for a match anywhere, so "b" matches "abc". The pattern is compiled on
        // every call, and a bad pattern throws PatternSyntaxException.
        return Pattern.compile(regex).matcher(s).find();
    }

    /** Number of characters (code points). */
    public static Integer length(String s) {
        // A surrogate pair counts once, so a character outside the Basic Multilingual Plane gives
        // 1 where s.length() gives 2.
        return s.codePointCount(0, s.length());
    }

    /** Number of bytes in UTF-8. */
    public static Integer lengthB(String s) {
        return s.getBytes(StandardCharsets.UTF_8).length;
    }

    public static String getMD5(String s) throws NoSuchAlgorithmException {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        // Signum 1 reads the digest as positive, and %032x restores the leading zeros BigInteger
        // drops, so the result is always 32 hex digits.
        return String.format("%032x", new BigInteger(1, d));
    }

    /** How many characters of s0 occur in s1. */
    public static long charMatchCount(String s0, String s1) {
        long n = 0;
        for (int i = 0; i < s0.length(); i++) {
            // Each position of s0 counts on its own, so ("aa", "a") gives 2.
            if (s1.indexOf(s0.charAt(i)) >= 0) {
                n++;
            }
        }
        return n;
    }

    /** The first n characters (all of them when n is larger; "" when n <= 0). */
    public static String left(String s, int n) {
        // Both ends are clamped: ("abc", 5) gives "abc" and ("abc", -1) gives "".
        return s.substring(0, Math.max(0, Math.min(n, s.length())));
    }

    /** The last n characters. */
    public static String right(String s, int n) {
        // When n <= 0 the start index is s.length(), giving "".
        return s.substring(s.length() - Math.max(0, Math.min(n, s.length())));
    }

    public static String repeat(String s, int n) {
        StringBuilder sb = new StringBuilder();
        // When n <= 0 the loop never runs and the result is "".
        for (int i = 0; i < n; i++) {
            sb.append(s);
        }
        return sb.toString();
    }

    public static long toBigint(long v) {
        return v;
    }

    /** Truncated toward zero. */
    public static long toBigint(double v) {
        // By Java cast rules NaN becomes 0 and values out of range saturate at Long.MIN_VALUE or
        // Long.MAX_VALUE.
        return (long) v;
    }

    public static long toBigint(String v) {
        // BigDecimal accepts "1.9" and "1e3", and longValue drops the fraction: "1.9" gives 1,
        // "-1.9" gives -1.
        return new BigDecimal(v.trim()).longValue();
    }

    public static double toDouble(long v) {
        return v;
    }

    public static double toDouble(double v) {
        return v;
    }

    public static double toDouble(String v) {
        return Double.parseDouble(v.trim());
    }

    public static String toString(long v) {
        return String.valueOf(v);
    }

    public static String toString(double v) {
        return String.valueOf(v);
    }

    public static String toString(String v) {
        return v;
    }

    /** Every occurrence of from replaced by to. */
    public static String replace(String s, String from, String to) {
        // String.replace with an empty target would put "to" between every character, so an empty
        // "from" returns s unchanged.
        return from.isEmpty() ? s : s.replace(from, to);
    }

    /** The number s written in base from, rewritten in base to; null when s is not such a number. */
    public static String conv(String s, int from, int to) {
        try {
            // A leading minus sign is kept: conv("ff", 16, 2) gives "11111111" and conv("-a", 16,
            // 10) gives "-10".
            return new BigInteger(s.trim(), from).toString(to);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** s with len characters from the 1-based position pos replaced by t; s when pos is out of range. */
    public static String insert(String s, int pos, int len, String t) {
        if (pos < 1 || pos > s.length()) {
            return s;
        }
        // A negative len replaces to the end. Example: insert("abcdef", 2, 3, "X") keeps "a",
        // replaces "bcd" and gives "aXef".
        int end = len < 0 ? s.length() : Math.min(s.length(), pos - 1 + len);
        return s.substring(0, pos - 1) + t + s.substring(end);
    }

    /** Logarithm of x to the given base. */
    public static double log(double base, double x) {
        // log(2, 8) gives 3 up to rounding. Base 1 divides by log(1) = 0, giving an infinity or
        // NaN.
        return Math.log(x) / Math.log(base);
    }

    /** Rounded half away from zero. */
    public static double round(double v) {
        return round(v, 0);
    }

    public static double round(double v, int digits) {
        if (Double.isNaN(v) || Double.isInfinite(v)) {
            return v;
        }
        // Going through Double.toString rounds the shortest decimal form, so round(2.675, 2) gives
        // 2.68. A negative digits value rounds to tens: round(1250, -2) gives 1300.
        return new BigDecimal(Double.toString(v)).setScale(digits, RoundingMode.HALF_UP).doubleValue();
    }

    /** Cut toward zero. */
    public static double trunc(double v) {
        return trunc(v, 0);
    }

    public static double trunc(double v, int digits) {
        if (Double.isNaN(v) || Double.isInfinite(v)) {
            return v;
        }
        // DOWN cuts toward zero, so trunc(-2.7) gives -2.0.
        return new BigDecimal(Double.toString(v)).setScale(digits, RoundingMode.DOWN).doubleValue();
    }

    /** The value of key in "k1:v1;k2:v2"; null when the key is absent. */
    public static String keyValue(String s, String key) {
        return keyValue(s, ";", ":", key);
    }

    /** The value of key in s, whose pairs are split by split1 and key from value by split2. */
    public static String keyValue(String s, String split1, String split2, String key) {
        // Pattern.quote makes separators like "|" or "." literal. Pairs without split2 are
        // skipped, and the first matching key wins.
        for (String pair : s.split(Pattern.quote(split1))) {
            int i = pair.indexOf(split2);
            if (i >= 0 && pair.substring(0, i).equals(key)) {
                // Only the first split2 separates, so "a:b:c" with key "a" gives "b:c".
                return pair.substring(i + split2.length());
            }
        }
        return null;
    }

    /** From a 0-based start, or from -start characters before the end, to the end. */
    public static String substring(String s, int start) {
        return substring(s, start, Integer.MAX_VALUE);
    }

    public static String substring(String s, int start, int len) {
        // A negative start counts from the end: ("hello", -3) starts at 2 and gives "llo".
        int b = start < 0 ? s.length() + start : start;
        if (b < 0 || b >= s.length()) {
            return "";
        }
        // Adding as long keeps b + Integer.MAX_VALUE from overflowing when no length is given.
        return s.substring(b, (int) Math.min(s.length(), (long) b + len));
    }

    /** 1-based position of s2 in s1, 0 when absent. */
    public static int instr(String s1, String s2) {
        return instr(s1, s2, 1, 1);
    }

    public static int instr(String s1, String s2, int start) {
        return instr(s1, s2, start, 1);
    }

    /** 1-based position of the nth occurrence of s2 at or after the 1-based start. */
    public static int instr(String s1, String s2, int start, int nth) {
        int from = start - 1;
        for (int k = 0; k < nth; k++) {
            int i = s1.indexOf(s2, from);
            if (i < 0) {
                return 0;
            }
            if (k == nth - 1) {
                return i + 1;
            }
            // Searching again from i + 1 counts overlapping matches: instr("aaa", "aa", 1, 2)
            // gives 2.
            from = i + 1;
        }
        return 0;
    }
}
