package com.aliyun.odps.etl.core.utils;

/**
 * Short human-readable forms of counts and durations for log lines.
 */
public class HumanRead {

    private static final String[] UNITS = {"", "K", "M", "G", "T", "P"};

    /**
     * 999 stays "999", 1500 gives "1.5K", 2300000 gives "2.3M".
     */
    public static String number(long n) {
        double v = n;
        int unit = 0;
        // Math.abs makes negatives scale too: -1500 gives "-1.5K". Scaling stops at P, so
        // Long.MAX_VALUE gives "9223.4P".
        while (Math.abs(v) >= 1000 && unit < UNITS.length - 1) {
            v /= 1000;
            unit++;
        }
        // Rounding happens after the loop, so 999999 gives "1000.0K", not "1.0M".
        return unit == 0 ? Long.toString(n) : String.format("%.1f%s", v, UNITS[unit]);
    }

    /**
     * 59 gives "59s", 61 gives "1m1s", 3723 gives "1h2m3s".
     */
    public static String seconds(long s) {
        StringBuilder sb = new StringBuilder();
        if (s >= 3600) {
            sb.append(s / 3600).append('h');
        }
        // Minutes come from the remainder of the hour: 3723 % 3600 / 60 = 2. Exactly 3600 gives
        // "1h0m0s".
        if (s >= 60) {
            sb.append(s % 3600 / 60).append('m');
        }
        return sb.append(s % 60).append('s').toString();
    }
}
