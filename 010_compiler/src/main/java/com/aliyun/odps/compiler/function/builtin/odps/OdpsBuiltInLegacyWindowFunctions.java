/*
 * Declares STDDEV, STDDEV_SAMP and STDDEV_POP as window functions over DECIMAL returning DECIMAL.
 * Each body throws UnsupportedOperationException, so only the declared types and
 * @WindowFunctionTraits carry information.
 */
package com.aliyun.odps.compiler.function.builtin.odps;

import com.aliyun.odps.compiler.function.WindowFunctionTraits;

import java.math.BigDecimal;

public class OdpsBuiltInLegacyWindowFunctions extends BuiltInWindowFunctions {
    @WindowFunctionTraits
    public static BigDecimal STDDEV(BigDecimal expr) {
        throw new UnsupportedOperationException();
    }

    @WindowFunctionTraits
    public static BigDecimal STDDEV_SAMP(BigDecimal expr) {
        throw new UnsupportedOperationException();
    }

    @WindowFunctionTraits
    public static BigDecimal STDDEV_POP(BigDecimal number) {
        throw new UnsupportedOperationException();
    }
}
