/*
 * Computes the legacy standard deviation aggregates. Their DECIMAL evaluators keep a
 * StdDecimalBuffer of BigDecimal values and return DECIMAL, while the DOUBLE evaluators use
 * VarianceBuffer and return Double. Accumulation is inherited from AbstractVarianceEvaluator
 * through the empty generic bases, and each terminate turns the buffer's count and variance into a
 * deviation. STD and STDDEV_POP inherit STDDEV's evaluators unchanged.
 */
package com.aliyun.odps.compiler.function.builtin.odps;

import com.aliyun.odps.compiler.function.BuiltInJavaAggregationFunction;
import com.aliyun.odps.compiler.function.NotVoid;

import java.math.BigDecimal;
import java.math.MathContext;

public class OdpsBuiltInLegacyAggregationFunctions extends BuiltInAggregationFunctions {
    /**
     * Buffer for the DECIMAL evaluators; terminate reads count and variance from it.
     */
    public static class StdDecimalBuffer {
        public long count;
        public BigDecimal sum;
        public BigDecimal variance;
    }

    public static class STDDEV extends BuiltInJavaAggregationFunction {
        /**
         * Takes the input, buffer and result types as parameters, so the Double and BigDecimal
         * evaluators can each choose their own buffer.
         */
        static abstract class AbstractStd<P, B, R> extends AbstractVarianceEvaluator<P, B, R> {

        }

        public static class StdDouble extends AbstractStd<Double, VarianceBuffer, Double> {
            @Override
            public void iterate(VarianceBuffer buf, @NotVoid Double v) {
                super.iterate(buf, v);
            }

            @Override
            public Double terminate(VarianceBuffer buf) {
                final long count = buf.count;
                if (count == 0) {
                    return null;
                }
                if (count == 1) {
                    return 0.0;
                }
                // Same population formula as the DOUBLE form: a variance of 8 with a count of 2
                // gives 2.0.
                return Math.sqrt(buf.variance / count);
            }
        }

        public static class StdDecimal extends AbstractStd<BigDecimal, StdDecimalBuffer, BigDecimal> {
            @Override
            public void iterate(StdDecimalBuffer buf, @NotVoid BigDecimal v) {
                // Hands the value to the inherited accumulation, which fills the StdDecimalBuffer.
                super.iterate(buf, v);
            }

            @Override
            public BigDecimal terminate(StdDecimalBuffer buf) {
                final long count = buf.count;
                if (count == 0) {
                    return null;
                }
                if (count == 1) {
                    // A single row gives the scale-0 decimal 0.
                    return new BigDecimal(0);
                }
                // The division keeps 34 significant digits (DECIMAL128), but the square root is
                // taken in double. new BigDecimal(double) then carries that double's full binary
                // expansion, so sqrt(2) comes back with many more digits than the double prints.
                return new BigDecimal(Math.sqrt(
                        buf.variance.divide(new BigDecimal(count), MathContext.DECIMAL128).doubleValue()));
            }
        }
    }

    public static class STDDEV_SAMP extends BuiltInJavaAggregationFunction {
        static abstract class AbstractStdDevSamp<P, B, R> extends AbstractVarianceEvaluator<P, B, R> {

        }

        public static class StdSampDouble extends AbstractStdDevSamp<Double, VarianceBuffer, Double> {
            @Override
            public void iterate(VarianceBuffer buf, @NotVoid Double v) {

            }

            @Override
            public Double terminate(VarianceBuffer buf) {
                final long count = buf.count;
                if (count == 0) {
                    return null;
                }
                if (count == 1) {
                    return 0.0;
                }
                // Divides by count - 1; the count 0 and count 1 cases return earlier.
                return Math.sqrt(buf.variance / (count - 1));
            }
        }

        public static class StdSampDecimal extends AbstractStdDevSamp<BigDecimal, StdDecimalBuffer, BigDecimal> {
            @Override
            public void iterate(StdDecimalBuffer buf, @NotVoid BigDecimal v) {

            }

            @Override
            public BigDecimal terminate(StdDecimalBuffer buf) {
                final long count = buf.count;
                if (count == 0) {
                    return null;
                }
                if (count == 1) {
                    return new BigDecimal(0);
                }

                // count is at least 2 here, so the divisor count - 1 is never zero.
                return new BigDecimal(Math.sqrt(
                        buf.variance.divide(new BigDecimal(count - 1), MathContext.DECIMAL128).doubleValue()));
            }
        }
    }

    /**
     * Alias: resolves to STDDEV's nested evaluators.
     */
    public static class STD extends STDDEV {

    }

    public static class STDDEV_POP extends STDDEV {

    }
}
