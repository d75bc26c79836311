/*
 * Local, in-process versions of built-in aggregate functions: correlation, standard deviations,
 * median, string concatenation, list and set collection, variances, covariances and a single-row
 * check. Nested classes pair a buffer type with an evaluator. The caller drives the evaluator by
 * calling iterate once per row into a mutable buffer, then terminatePartial, merge and terminate
 * to get the final value. Numeric arguments are read through LocalRunUtils.getNumericValue into
 * double variables, so sums are kept in double precision. Each terminatePartial in the file
 * returns the very buffer it was given, so a partial result shares state with the evaluator's
 * buffer.
 */
package com.aliyun.odps.sqltask.localrun.operation.util.aggregate;

import com.aliyun.odps.compiler.function.BuiltInJavaAggregationFunction;
import com.aliyun.odps.compiler.function.JavaAggregationEvaluator1Param;
import com.aliyun.odps.compiler.function.JavaAggregationEvaluator2Param;
import com.aliyun.odps.compiler.function.builtin.odps.BuiltInAggregationFunctions;
import com.aliyun.odps.sqltask.localrun.operation.util.LocalRunUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BuiltInLocalRunAggregationFunctions {

    /**
     * Holds the running totals for Pearson correlation of two columns m and n: the pair count, the
     * sum of each column, the sum of their products and the sum of their squares. All of these
     * start at zero.
     */
    public static class CorrBuffer {

        public long   count;
        public double sumM;
        public double sumN;
        public double sumMN;
        public double sumM2;
        public double sumN2;

    }

    public static class CORR extends BuiltInJavaAggregationFunction {


        public static class Evaluator<M, N> extends JavaAggregationEvaluator2Param<Double, CorrBuffer, CorrBuffer, M, N> {

            @Override
            public void iterate(CorrBuffer buf, M m, N n) {
                buf.count += 1;
                double mVal = LocalRunUtils.getNumericValue(m);
                double nVal = LocalRunUtils.getNumericValue(n);
                buf.sumM += mVal;
                buf.sumN += nVal;
                buf.sumMN += mVal * nVal;
                buf.sumM2 += mVal * mVal;
                buf.sumN2 += nVal * nVal;
            }

            @Override
            public CorrBuffer terminatePartial(CorrBuffer buf) {
                return buf;
            }

            @Override
            public void merge(CorrBuffer buf, CorrBuffer partial) {

            }

            /**
             * The result is n·ΣMN − ΣM·ΣN divided by sqrt((n·ΣM² − (ΣM)²)(n·ΣN² − (ΣN)²)), and
             * fewer than two pairs give null. For the pairs (1,2) and (2,4) the sums are 3, 6, 10,
             * 5 and 20, so the result is (20 − 18) / sqrt(1·4) = 1.
             */
            @Override
            public Double terminate(CorrBuffer buf) {
                  long count = buf.count;
                if (count < 2) {
                    return null;
                }

                return (buf.count * buf.sumMN - buf.sumM * buf.sumN) / Math.sqrt((count * buf.sumM2 - buf.sumM * buf.sumM)
                        * (count * buf.sumN2 - buf.sumN * buf.sumN));

            }
        }

    }

    /**
     * Keeps the running mean of the values (avg) and the running mean of their squares (avgSqr),
     * updated in place rather than kept as sums.
     */
    public static class StdDevBuffer {
        public long count;
        public double avgSqr;
        public double avg;
    }

    public static class StdDev extends BuiltInJavaAggregationFunction {


        public static class Evaluator<T> extends JavaAggregationEvaluator1Param<Double, StdDevBuffer, StdDevBuffer, T> {

            @Override
            public void iterate(StdDevBuffer buf, T t) {
                buf.count += 1;
                double val = LocalRunUtils.getNumericValue(t);

                // Each new value is folded in by weighting the old mean by (n−1)/n and the new
                // value by 1/n. For 2 then 4: after the first value avg is 2 and avgSqr is 4;
                // after the second, avgSqr = 16/2 + 4/2 = 10 and avg = 1 + 2 = 3.
                buf.avgSqr = val * val / buf.count + (double) (buf.count - 1) / buf.count * buf.avgSqr;
                buf.avg = (double) (buf.count - 1) / buf.count * buf.avg + val / buf.count;

            }

            @Override
            public StdDevBuffer terminatePartial(StdDevBuffer buf) {
                return buf;
            }

            @Override
            public void merge(StdDevBuffer buf, StdDevBuffer partial) {

            }

            @Override
            public Double terminate(StdDevBuffer buf) {
                long count = buf.count;
                if (count < 1) {
                    return null;
                }

                // Population variance is the mean of the squares minus the square of the mean, so
                // for 2 and 4 it is 10 − 9 = 1 and the result is 1.0.
                double var = buf.avgSqr - buf.avg * buf.avg;
                // Rounding can leave a tiny negative difference when the values are nearly equal;
                // clamping it to zero keeps Math.sqrt from returning NaN.
                if (var < 0) {
                    var = 0.0;
                }
                return Math.sqrt(var);
            }
        }
    }

    /**
     * Keeps the count, the sum and the sum of squares; the sample formula is applied only in
     * terminate.
     */
    public static class StdDevSampBuffer {

        public long   count;
        public double sum;
        public double sumSqr;

    }

    public static class StdDevSamp extends BuiltInJavaAggregationFunction {

        public static class Evaluator<T>
                extends JavaAggregationEvaluator1Param<Double, StdDevSampBuffer, StdDevSampBuffer, T> {

            @Override
            public void iterate(StdDevSampBuffer buf, T t) {
                buf.count += 1;
                double val = LocalRunUtils.getNumericValue(t);
                buf.sum += val;
                buf.sumSqr += val * val;
            }

            @Override
            public StdDevSampBuffer terminatePartial(StdDevSampBuffer buf) {

                return buf;
            }

            @Override
            public void merge(StdDevSampBuffer buf, StdDevSampBuffer partial) {


            }

            @Override
            public Double terminate(StdDevSampBuffer buf) {
                long count = buf.count;
                // No rows give null, and a single row gives 0.0 because the n−1 divisor below
                // would be zero.
                if (count < 1) {
                    return null;
                } else if (count == 1) {
                    return 0.0;
                }

                // Sample variance (Sxx - Sx^2/n) / (n-1); e.g. 2, 4 give 20/1 - 36/2/1 = 2.
                double var = buf.sumSqr / (buf.count - 1) - buf.sum * buf.sum / buf.count / (buf.count - 1);
                if (var < 0) {
                    var = 0.0;
                }
                return Math.sqrt(var);
            }
        }
    }

    /**
     * Keeps every input value so that Median can pick order statistics at the end; memory use
     * grows with the number of rows.
     */
    public static class AllDataBuffer<T> {

        public List<T> data = new ArrayList<>();

    }

    public static class Median extends BuiltInJavaAggregationFunction {

        /**
         * Subclasses supply the ordering and the midpoint for their type. iterate only stores
         * values, and terminate finds the middle by quickselect, which reorders buf.data in place.
         */
        public static abstract class Evaluator<T>
                extends JavaAggregationEvaluator1Param<T, AllDataBuffer<T>, AllDataBuffer<T>, T> {

            protected abstract int compareValues(T left, T right);

            protected abstract T average(T left, T right);

            @Override
            public void iterate(AllDataBuffer<T> buf, T t) {
                buf.data.add(t);
            }

            @Override
            public AllDataBuffer<T> terminatePartial(AllDataBuffer<T> buf) {
                return buf;
            }

            @Override
            public void merge(AllDataBuffer<T> buf, AllDataBuffer<T> partial) {


            }

            @Override
            public T terminate(AllDataBuffer<T> buf) {

                if(buf.data.isEmpty())
                    return null;

                // An odd size takes the element of rank size/2, and an even size averages ranks
                // size/2−1 and size/2. For [4,1,3,2], ranks 1 and 2 are 2 and 3, giving 2.5. The
                // first select reorders the list, but the second still finds the right rank
                // because it searches the whole range again.
                if (buf.data.size() % 2 == 1) {
                    return select(buf.data, 0, buf.data.size() - 1, buf.data.size() / 2);
                } else {
                    T midLeft = select(buf.data, 0, buf.data.size() - 1, buf.data.size() / 2 - 1);
                    T midRight = select(buf.data, 0, buf.data.size() - 1, buf.data.size() / 2);
                    return average(midLeft, midRight);
                }
            }

            // k is relative to low
            private T select(List<T> arr, int low, int high, int k) {
                // partition puts the pivot at its sorted position pos. The recursion then
                // continues only on the side that holds the wanted rank, and k is reduced by the
                // pos−low+1 elements skipped when it moves right.
                int pos = partition(arr, low, high);

                if (pos - low < k) {
                    return select(arr, pos + 1, high, k - (pos - low) - 1);
                } else if (pos - low > k) {
                    return select(arr, low, pos - 1, k);
                } else {
                    return arr.get(pos);
                }
            }

            /**
             * The pivot is data[low]. The loop alternately moves high down past items ≥ pivot and
             * low up past items ≤ pivot, swapping at each stop so the pivot value travels to where
             * the two meet. On return, items left of that index are ≤ pivot and items right of it
             * are ≥ pivot. For [3,1,2], 2 and 3 swap, low climbs to 2, and the method returns 2
             * with the list [2,1,3].
             */
            int partition(List<T> data, int low, int high) {
                T pivotItem = data.get(low);
                while (low < high) {
                    while (compareValues(data.get(high), pivotItem) >= 0 && low < high)
                        high--;
                    T tmp = data.get(low);
                    data.set(low, data.get(high));
                    data.set(high, tmp);

                    while (compareValues(data.get(low), pivotItem) <= 0 && low < high)
                        low++;
                    tmp = data.get(low);
                    data.set(low, data.get(high));
                    data.set(high, tmp);
                }

                return low;
            }

        }

        public static class DoubleEvaluator extends Evaluator<Double> {

            @Override
            protected int compareValues(Double left, Double right) {
                return left < right ? -1 : (left > right ? 1 : 0);
            }

            @Override
            protected Double average(Double left, Double right) {
                return (left + right) / 2;
            }

        }

        public static class DecimalEvaluator extends Evaluator<BigDecimal> {

            @Override
            protected int compareValues(BigDecimal left, BigDecimal right) {
                return left.compareTo(right);
            }

            @Override
            protected BigDecimal average(BigDecimal left, BigDecimal right) {
                // Half of any decimal has a terminating expansion, so divide without a MathContext
                // does not throw here; the scale may grow by one, as in 3 / 2 = 1.5.
                return left.add(right).divide(BigDecimal.valueOf(2));
            }
        }

    }

    /**
     * HA_INTERNAL0 becomes non-null once the first value is taken, and HA_INTERNAL1 accumulates
     * the joined text.
     */
    public static class WmConcatBuffer {

        public String HA_INTERNAL0;
        public String HA_INTERNAL1;

    }

    public static class WM_CONCAT extends BuiltInJavaAggregationFunction {

        public static class WmConcat extends JavaAggregationEvaluator2Param<String, WmConcatBuffer, WmConcatBuffer, String, String>{

            /**
             * The separator comes with each row and is placed before every value after the first,
             * so a, b and c with "," give "a,b,c".
             */
            @Override
            public void iterate(WmConcatBuffer buf, String separator, String str) {
                if (buf.HA_INTERNAL0 == null) {
                    buf.HA_INTERNAL0 = "f";
                    // HA_INTERNAL1 starts as null here, so it is assigned rather than appended
                    // to.
                    buf.HA_INTERNAL1 = str;
                } else {
                    buf.HA_INTERNAL1 += separator + str;
                }
            }

            @Override
            public WmConcatBuffer terminatePartial(WmConcatBuffer buf) {
                return buf;
            }

            @Override
            public void merge(WmConcatBuffer buf, WmConcatBuffer partial) {

            }

            /**
             * With no rows HA_INTERNAL1 is still null, so the result is null.
             */
            @Override
            public String terminate(WmConcatBuffer buf) {
                return buf.HA_INTERNAL1;
            }
        }
    }

    /**
     * values has no initializer in this class, while iterate and merge add to it, so it must hold
     * a list before the first row arrives.
     */
    public static class CollectListBuffer<T> {

        public List<T> values;

    }

    public static abstract class AbstractCollectListEvaluator<T>
            extends JavaAggregationEvaluator1Param<List<T>, CollectListBuffer<T>, CollectListBuffer<T>, T> {

        @Override
        public void iterate(CollectListBuffer<T> buf, T t) {
            buf.values.add(t);
        }

        @Override
        public CollectListBuffer<T> terminatePartial(CollectListBuffer<T> buf) {
            return buf;
        }

        /**
         * merge appends the partial's values after the existing ones, keeping the order within
         * each buffer.
         */
        @Override
        public void merge(CollectListBuffer<T> buf, CollectListBuffer<T> partial) {
            buf.values.addAll(partial.values);
        }

        @Override
        public List<T> terminate(CollectListBuffer<T> buf) {
            return buf.values;
        }

    }

    /**
     * Inherits all behaviour: the result is the buffer's own list, in arrival order and with
     * duplicates kept.
     */
    public static class COLLECT_LIST extends BuiltInJavaAggregationFunction {

        public static class Evaluator<T> extends AbstractCollectListEvaluator<T> {

        }

    }

    public static class COLLECT_SET extends BuiltInJavaAggregationFunction {

        public static class Evaluator<T> extends AbstractCollectListEvaluator<T> {

            /**
             * Duplicates collapse by equals and hashCode through a HashSet, so the order of the
             * returned list follows hash iteration, not input order. A new list is built and the
             * buffer's list is left unchanged.
             */
            @Override
            public List<T> terminate(CollectListBuffer<T> buf) {
                Set<T> set = new HashSet<>();
                set.addAll(buf.values);
                List<T> dupList = new ArrayList<>();
                dupList.addAll(set);
                return dupList;
            }

        }

    }

    /**
     * variance holds the undivided sum of squared deviations from the mean, kept up to date by
     * VarPop.VarEval.iterate together with count and sum.
     */
    public static class VarianceBuffer {

        public      long   count;
        public      double sum;
        public      double variance;

    }

    public static class VarPop extends BuiltInJavaAggregationFunction {

        public static class VarEval<T> extends BuiltInAggregationFunctions.AbstractVarianceEvaluator<T, VarianceBuffer, Double>{

            /**
             * The population divisor is n. Zero rows give null and one row gives 0.0, where the
             * accumulated variance would also be 0.
             */
            @Override
            public Double terminate(VarianceBuffer buf) {
            long count = buf.count;
            if (count == 0) {
                return null;
            } else if (count > 1) {
                return buf.variance / count;
            } else {
                return 0.0;
            }
        }

            @Override
            public VarianceBuffer terminatePartial(VarianceBuffer buf) {
                return buf;
            }

            /**
             * A Welford-style update adds (val − old mean)·(val − new mean) to the sum of squared
             * deviations. For 2 then 4: the first row adds (2−0)(2−2) = 0, since the placeholder
             * old mean of 0 is multiplied by zero. The second row adds (4−2)(4−3) = 2, so VarPop
             * gives 2/2 = 1 and VarSamp gives 2/1 = 2.
             */
            @Override
            public void iterate(VarianceBuffer buf, T v) {
            double avg0 = 0.0;
            if (buf.count > 0) {
                avg0 = buf.sum / buf.count;
            }

            double val = LocalRunUtils.getNumericValue(v);

            buf.count += 1;
            buf.sum += val;

            double avg1 = buf.sum / buf.count;
            buf.variance += (val - avg0) * (val - avg1);
        }
    }

    }

    public static class VarSamp extends BuiltInJavaAggregationFunction {

        /**
         * Reuses VarPop's iterate and buffer and differs only in dividing by n−1, returning 0.0
         * for a single row.
         */
        public static class Eval<T> extends VarPop.VarEval{

            @Override
            public Double terminate(VarianceBuffer buf) {
                long count = buf.count;
                if (count == 0) {
                    return null;
                } else if (count == 1) {
                    return 0.0;
                } else {
                    return buf.variance / (count - 1);
                }
            }

        }


    }

    /**
     * Of these fields, terminate reads only count and covar.
     */
    public static class CovarianceBuffer {

        public      long   count;
        public      double xarg;
        public      double yarg;
        public      double covar;

    }

    public static class CovarPop extends BuiltInJavaAggregationFunction {
        public static class Evaluator<P1, P2> extends
                JavaAggregationEvaluator2Param<Double, CovarianceBuffer, CovarianceBuffer, P1, P2> {

            @Override
            public CovarianceBuffer terminatePartial(CovarianceBuffer buf) {
                return buf;
            }

            @Override
            public void merge(CovarianceBuffer buf, CovarianceBuffer partial) {

            }

            /**
             * The population covariance is covar divided by the row count, and zero rows give
             * null.
             */
            @Override
            public Double terminate(CovarianceBuffer buf) {
                long count = buf.count;
                if (count == 0) {
                    return null;
                } else {
                    return buf.covar / count;
                }
            }

            @Override
            public void iterate(CovarianceBuffer buf, P1 first, P2 second) {

            }

        }
    }

    public static class CovarSamp extends BuiltInJavaAggregationFunction {

        /**
         * The sample variant divides by n−1, gives 0.0 for one row and null for none.
         */
        public static class Evaluator<P1, P2> extends CovarPop.Evaluator{

            @Override
            public Double terminate(CovarianceBuffer buf) {
                long count = buf.count;
                if (count == 0) {
                    return null;
                } else if (count == 1) {
                    return 0.0;
                } else {
                    return buf.covar / (count - 1);
                }
            }

        }

    }

    public static class AtMostOneRow extends BuiltInJavaAggregationFunction {

        /**
         * iterate stores the first value and sets valid; a second row throws a RuntimeException,
         * so a group with more than one row ends the aggregation with an error. terminate returns
         * the stored value.
         */
        public static class Evaluator<T>
                extends JavaAggregationEvaluator1Param<T, BuiltInAggregationFunctions.AtMostOneRowBuffer<T>, BuiltInAggregationFunctions.AtMostOneRowBuffer<T>, T> {

            @Override
            public void iterate(BuiltInAggregationFunctions.AtMostOneRowBuffer<T> buf, T t) {
                if (buf.valid) {
                    throw new RuntimeException("rowset should have only one row");
                } else {
                    buf.value = t;
                    buf.valid = true;
                }
            }

            @Override
            public BuiltInAggregationFunctions.AtMostOneRowBuffer<T> terminatePartial(BuiltInAggregationFunctions.AtMostOneRowBuffer<T> buffer) {
                return buffer;
            }

            @Override
            public void merge(BuiltInAggregationFunctions.AtMostOneRowBuffer<T> buffer1, BuiltInAggregationFunctions.AtMostOneRowBuffer<T> buffer2) {

            }

            @Override
            public T terminate(BuiltInAggregationFunctions.AtMostOneRowBuffer<T> buffer) {
                return buffer.value;
            }

        }



    }


}
