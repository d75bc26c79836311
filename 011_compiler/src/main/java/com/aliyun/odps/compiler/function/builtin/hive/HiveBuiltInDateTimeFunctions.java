package com.aliyun.odps.compiler.function.builtin.hive;

import com.aliyun.odps.compiler.function.NoConversion;
import com.aliyun.odps.compiler.function.builtin.odps.BuiltInDateTimeFunctions;
import com.aliyun.odps.compiler.function.builtin.odps.ODPSFunction;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The date built-ins that follow Hive in Hive-compatible mode: WEEKOFYEAR gives an INT and
 * FROM_UNIXTIME the time as text.
 */
public class HiveBuiltInDateTimeFunctions extends BuiltInDateTimeFunctions {

    /**
     * Both overloads return the base weekOfYear result as an Integer.
     */
    @ODPSFunction
    public Integer WEEKOFYEAR(Date date) {
        return super.weekOfYear(date);
    }

    @ODPSFunction
    public Integer WEEKOFYEAR(@NoConversion String date) {
        return super.weekOfYear(date);
    }

    @ODPSFunction
    public static String FROM_UNIXTIME(Long unixtime) {
        // unixtime is in seconds: 86400 becomes the Date at 86400000 ms. The pattern formats in
        // the JVM's default time zone, and null gives null.
        return unixtime == null ? null
            : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(unixtime * 1000L));
    }
}
