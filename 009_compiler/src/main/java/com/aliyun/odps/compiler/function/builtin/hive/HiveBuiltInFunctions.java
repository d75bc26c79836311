package com.aliyun.odps.compiler.function.builtin.hive;

import com.aliyun.odps.compiler.function.IsComparable;
import com.aliyun.odps.compiler.function.IsPrimitive;
import com.aliyun.odps.compiler.function.VarArgs;
import com.aliyun.odps.compiler.function.builtin.odps.BuiltInFunctions;
import com.aliyun.odps.compiler.function.builtin.odps.ODPSFunction;
import com.aliyun.odps.compiler.function.builtin.odps.OdpsBuiltInFunctions;

/**
 * The scalar built-ins that follow Hive in Hive-compatible mode: a math function given an
 * argument outside its domain gives NULL, where the ODPS ones report bad data.
 */
public class HiveBuiltInFunctions extends BuiltInFunctions {

    @ODPSFunction
    public static Double ACOS(Double a) {
        // The bounds are checked before acos, which would give NaN outside [-1, 1]; such input
        // gives NULL without handleBadData, so even strict mode does not throw.
        return a == null || a < -1 || a > 1 ? null : acos(a);
    }

    @ODPSFunction
    public static Double ASIN(Double a) {
        return a == null || a < -1 || a > 1 ? null : Math.asin(a);
    }

    @ODPSFunction
    public static Double LN(Double a) {
        return a == null || a <= 0 ? null : ln(a);
    }

    @ODPSFunction
    public static Double LOG(Double base, Double x) {
        // Base 1 gives NULL because ln 1 is 0 and the change of base would divide by zero.
        return base == null || x == null || base <= 0 || base == 1 || x <= 0 ? null : log(base, x);
    }

    @ODPSFunction
    public static Double SQRT(Double a) {
        return a == null || a < 0 ? null : Math.sqrt(a);
    }

    /**
     * The ODPS LEAST, NULLs left out, which INTERSECT calls on its counts and the local run
     * evaluates in either mode.
     */
    @ODPSFunction
    public static <@IsPrimitive @IsComparable T extends Comparable<T>> T LEAST(
            @VarArgs(minCount = 1) T... values) {
        // Delegates, so both modes share one LEAST and its NULL rule.
        return OdpsBuiltInFunctions.LEAST(values);
    }
}
