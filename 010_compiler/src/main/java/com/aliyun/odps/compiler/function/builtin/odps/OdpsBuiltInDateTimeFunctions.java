package com.aliyun.odps.compiler.function.builtin.odps;

import com.aliyun.odps.compiler.function.NoConversion;

import java.util.Date;

public class OdpsBuiltInDateTimeFunctions extends BuiltInDateTimeFunctions {

    @ODPSFunction
    public Long WEEKOFYEAR(Date date) {
        // The base helper returns Integer; it is widened to Long, passing null through.
        Integer rv = super.weekOfYear(date);
        return rv == null ? null : rv.longValue();
    }

    @ODPSFunction
    public Long WEEKOFYEAR(@NoConversion String date) {
        Integer rv = super.weekOfYear(date);
        return rv == null ? null : rv.longValue();
    }

    /**
     * An untyped NULL argument always yields NULL.
     */
    @ODPSFunction
    public static Long WEEKOFYEAR(Void date) {
        return null;
    }

    @ODPSFunction
    public static Date FROM_UNIXTIME(Long unixtime) {
        if (unixtime == null) {
            return null;
        }
        // Seconds are scaled to milliseconds for Date; e.g. 86400 becomes 86400000, one day after
        // the epoch.
        return new Date(unixtime * 1000L);
    }

}
