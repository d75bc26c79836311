/*
 * Computes the population and sample standard deviation aggregates over DOUBLE and DECIMAL inputs.
 * Each evaluator pairs an inherited AbstractVarianceEvaluator with a VarianceBuffer that holds a
 * count and a variance, and its terminate method turns that buffer into a Double. STD and
 * STDDEV_POP add nothing, so they expose the same nested evaluators as STDDEV.
 */
package com.aliyun.odps.compiler.function.builtin.odps;

import com.aliyun.odps.compiler.function.BuiltInJavaAggregationFunction;
import com.aliyun.odps.compiler.function.NotVoid;

import java.math.BigDecimal;

public class OdpsBuiltInAggregationFunctions extends BuiltInAggregationFunctions {

    /**
     * Population standard deviation, computed from the accumulated variance.
     **/
    public static class STDDEV extends BuiltInJavaAggregationFunction {

        public abstract static class AbstractStd<P> extends
                AbstractVarianceEvaluator<P, VarianceBuffer, Double> {

            @Override
            public Double terminate(VarianceBuffer buf) {

                // No rows gives NULL and a single row gives 0.0. Otherwise buf.variance is divided
                // by count, so a variance of 8 with a count of 2 gives sqrt(4) = 2.0.
                final long count = buf.count;
                if (count == 0) {
                    return null;
                }
                if (count == 1) {
                    return 0.0;
                }
                return Math.sqrt(buf.variance / count);
            }
        }

        public static class StdDouble extends AbstractStd<Double> {

            @Override
            public void iterate(VarianceBuffer buf, @NotVoid Double v) {
                // Hands the value to the inherited accumulation in AbstractVarianceEvaluator,
                // which fills the buffer that terminate reads.
                super.iterate(buf, v);
            }
        }

        public static class StdDecimal extends AbstractStd<BigDecimal> {

            @Override
            public void iterate(VarianceBuffer buf, @NotVoid BigDecimal v) {
                super.iterate(buf, v);
            }
        }


    }

    /**
     * An alias with no body, so it resolves to the same StdDouble and StdDecimal evaluators as
     * STDDEV.
     */
    public static class STD extends STDDEV {

    }

    public static class STDDEV_POP extends STDDEV {

    }

    /**
     * Sample standard deviation, computed from the accumulated variance.
     **/
    public static class STDDEV_SAMP extends BuiltInJavaAggregationFunction {

        public abstract static class AbstractStdDevSamp<P> extends
                AbstractVarianceEvaluator<P, VarianceBuffer, Double> {

            @Override
            public Double terminate(VarianceBuffer buf) {
                final long count = buf.count;
                if (count == 0) {
                    return null;
                }
                if (count == 1) {
                    return 0.0;
                }
                // The count 0 and count 1 cases return earlier, so count - 1 is at least 1 here. A
                // variance of 8 with a count of 3 gives sqrt(8 / 2) = 2.0.
                return Math.sqrt(buf.variance / (count - 1));
            }
        }

        public static class StdSampDouble extends AbstractStdDevSamp<Double> {
            @Override
            public void iterate(VarianceBuffer buf, @NotVoid Double v) {
            }
        }

        public static class StdSampDecimal extends AbstractStdDevSamp<BigDecimal> {
            @Override
            public void iterate(VarianceBuffer buf, @NotVoid BigDecimal v) {
            }
        }

    }
}
