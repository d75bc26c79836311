/*
 * Declares STDDEV, STDDEV_SAMP and STDDEV_POP as window functions over DECIMAL returning Double.
 * Each body only throws UnsupportedOperationException; only the types and @WindowFunctionTraits
 * carry information.
 */
package com.aliyun.odps.compiler.function.builtin.odps;

import com.aliyun.odps.compiler.function.WindowFunctionTraits;

import java.math.BigDecimal;

public class OdpsBuiltInWindowFunctions extends BuiltInWindowFunctions {
    @WindowFunctionTraits
    public static Double STDDEV(BigDecimal expr) {
        throw new UnsupportedOperationException();
    }

    @WindowFunctionTraits
    public static Double STDDEV_SAMP(BigDecimal expr) {
        throw new UnsupportedOperationException();
    }

    @WindowFunctionTraits
    public static Double STDDEV_POP(BigDecimal number) {
        throw new UnsupportedOperationException();
    }
}
