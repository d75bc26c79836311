/*
 * Declares built-in SQL aggregate functions as nested classes, each holding one or more evaluator
 * overloads that differ by argument type or shape. An evaluator's iterate folds one row into a
 * mutable buffer, terminatePartial turns a buffer into the partial type, merge folds a partial
 * into another buffer, and terminate turns a buffer into the result. Evaluators are generic over
 * result, buffer, partial and argument types, in that order. AVG, MEDIAN and SUM also override
 * resolve: after base resolution succeeds, they swap in decimal-specific return and partial types
 * computed by the context's type conversion.
 */
package com.aliyun.odps.compiler.function.builtin.odps;

import com.aliyun.odps.compiler.function.AggregationFunctionTraits;
import com.aliyun.odps.compiler.function.BuiltInJavaAggregationFunction;
import com.aliyun.odps.compiler.function.FunctionArgumentsInfo;
import com.aliyun.odps.compiler.function.FunctionResolveException;
import com.aliyun.odps.compiler.function.IsComparable;
import com.aliyun.odps.compiler.function.IsConstant;
import com.aliyun.odps.compiler.function.IsNumber;
import com.aliyun.odps.compiler.function.JavaAggregationEvaluator;
import com.aliyun.odps.compiler.function.JavaAggregationEvaluator1Param;
import com.aliyun.odps.compiler.function.JavaAggregationEvaluator2Param;
import com.aliyun.odps.compiler.function.NoConversion;
import com.aliyun.odps.compiler.function.NotNull;
import com.aliyun.odps.compiler.function.NotVoid;
import com.aliyun.odps.compiler.function.RequirementLevel;
import com.aliyun.odps.compiler.function.ResolvedAggregationFunctionSignature;
import com.aliyun.odps.compiler.type.BuiltInArrayTypeDefinition;
import com.aliyun.odps.compiler.type.DecimalType;
import com.aliyun.odps.compiler.type.SimpleStructType;
import com.aliyun.odps.compiler.type.StructType;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.data.Binary;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Functions declared here as non-static inner classes (AVG, MIN, MAX, MEDIAN, SUM) need an
 * enclosing provider instance to be created, while the static ones do not.
 */
public class BuiltInAggregationFunctions extends BuiltInFunctionProvider {

  /** COUNT */
  public static class CountBuffer {
    /**
     * Starts at 0, so a group with no counted rows ends at 0, not null; long keeps large groups
     * from overflowing an int.
     */
    public long count;
  }

  /**
   * Three evaluators cover the three call shapes: a star argument, one column, or several columns.
   */
  public static class COUNT extends BuiltInJavaAggregationFunction {
    /**
     * The three counting overloads share partial, merge and result handling and differ only in
     * which rows their iterate counts.
     */
    public static abstract class Count extends JavaAggregationEvaluator<Long, CountBuffer, CountBuffer> {
      @Override
      public CountBuffer terminatePartial(CountBuffer buffer) {
        // Returns the same buffer object, not a copy, so the partial and the buffer are one
        // instance.
        return buffer;
      }

      @Override
      public void merge(CountBuffer r, CountBuffer partial) {
        // Partial counts add up, e.g. partials of 3 and 4 rows give 7.
        r.count += partial.count;
      }

      @Override
      public Long terminate(CountBuffer countBuffer) {
        return countBuffer.count;
      }
    }

    /**
     * The traits mark star as mandatory and distinct as forbidden for this overload.
     */
    @AggregationFunctionTraits(
        distinct = RequirementLevel.FORBIDDEN, star = RequirementLevel.MANDATORY)
    public static class CountStar extends Count {
      /**
       * Takes no value, so every row is counted, including rows whose columns are all null.
       */
      public void iterate(CountBuffer buffer) {
        buffer.count++;
      }
    }

    public static class CountCol extends Count {
      public void iterate(CountBuffer buffer, Object p) {
        // A null argument is skipped, e.g. values 1, null, 2 count as 2.
        if (p != null) {
          buffer.count++;
        }
      }
    }

    /**
     * The multi-column overload is marked with distinct as mandatory.
     */
    @AggregationFunctionTraits(distinct = RequirementLevel.MANDATORY)
    public static class CountCols extends Count {
      public void iterate(CountBuffer buffer, Object p, Object... p1) {
        // Counts a row only when the first argument and every extra argument are non-null, e.g.
        // (1, 2) counts but (1, null) does not.
        if (p != null && !Arrays.asList(p1).contains(null)) {
          buffer.count++;
        }
      }
    }
  }

  /** AVG */
  public static class AvgBuffer<T> {
    public long count;
    public T sum;
  }

  /**
   * Keeps a running count and sum of the non-null inputs and divides them only at terminate, so
   * partial results combine exactly.
   */
  public class AVG extends BuiltInJavaAggregationFunction {

    /**
     * The sum in the buffer has the same type R as the result, while P is the argument type.
     */
    abstract class Avg<R, P> extends JavaAggregationEvaluator1Param<R, AvgBuffer<R>, AvgBuffer<R>, P> {
    }

    public class AvgDouble extends Avg<Double, Double> {
      @Override
      public void iterate(AvgBuffer<Double> buffer, Double a) {
        // Nulls change neither count nor sum, so they do not pull the mean down: 2, null, 4 gives
        // sum 6, count 2, result 3.0.
        if (a != null) {
          buffer.count++;
          buffer.sum += a;
        }
      }

      @Override
      public AvgBuffer<Double> terminatePartial(AvgBuffer<Double> buffer) {
        // Copies both fields into a new buffer, so the partial is a separate object from the
        // buffer that keeps iterating.
        AvgBuffer<Double> partial = new AvgBuffer<>();
        partial.sum = buffer.sum;
        partial.count = buffer.count;
        return partial;
      }

      @Override
      public void merge(AvgBuffer<Double> buffer, AvgBuffer<Double> partial) {
        // Sums and counts are merged rather than averages, so unequal group sizes weigh correctly:
        // (sum 4, count 1) and (sum 2, count 2) give 6 / 3 = 2.0, whereas averaging the two means
        // would give 2.5.
        buffer.count += partial.count;
        buffer.sum += partial.sum;
      }

      @Override
      public Double terminate(AvgBuffer<Double> buffer) {
        // With no non-null rows the result is null rather than 0.0 / 0, which would be NaN.
        if (buffer.count == 0) {
          return null;
        }
        // The long count is widened to double for the division.
        return buffer.sum / buffer.count;
      }
    }

    public class AvgDecimal extends Avg<BigDecimal, BigDecimal> {
      @Override
      public void iterate(AvgBuffer<BigDecimal> buffer, BigDecimal a) {
        if (a != null) {
          buffer.count++;
          // BigDecimal is immutable, so the result of add must be assigned back or the row would
          // be lost.
          buffer.sum = buffer.sum.add(a);
        }
      }

      @Override
      public AvgBuffer<BigDecimal> terminatePartial(AvgBuffer<BigDecimal> buffer) {
        AvgBuffer<BigDecimal> partial = new AvgBuffer<>();
        partial.sum = buffer.sum;
        partial.count = buffer.count;
        return partial;
      }

      @Override
      public void merge(AvgBuffer<BigDecimal> buffer, AvgBuffer<BigDecimal> partial) {
        buffer.count += partial.count;
        // Reassigned for the same reason as in iterate, since add returns a new value.
        buffer.sum = buffer.sum.add(partial.sum);
      }

      @Override
      public BigDecimal terminate(AvgBuffer<BigDecimal> buffer) {
        // Guards the decimal divide below, which would throw ArithmeticException for a zero
        // divisor.
        if (buffer.count == 0) {
          return null;
        }
        // The quotient is rounded to 34 digits (DECIMAL128) as the legacy aggregations divide,
        // so 7 / 2 gives 3.5 and a non-terminating 1 / 3 gives 0.3333...3.
        return buffer.sum.divide(new BigDecimal(buffer.count), MathContext.DECIMAL128);
      }
    }

    /**
     * Refines the base signature only for decimal arguments: the return type and the running sum's
     * type are inferred from the argument's decimal type.
     */
    @Override
    public ResolvedAggregationFunctionSignature resolve(
        FunctionArgumentsInfo packedFunctionArguments,
        Collection<FunctionResolveException> resolveErrors) {
      ResolvedAggregationFunctionSignature sig = super.resolve(packedFunctionArguments, resolveErrors);
      // When base resolution reported any error, the signature goes back unchanged.
      if (!resolveErrors.isEmpty()) {
        return sig;
      }

      Type argType = sig.getExpectedArgumentTypes().get(0);
      // Non-decimal arguments keep the types chosen by the base resolution.
      if (!(argType instanceof DecimalType)) {
        return sig;
      }
      DecimalType decimalArgType = (DecimalType) sig.getExpectedArgumentTypes().get(0);
      Type inferredReturnType = context.getTypeConversion().inferAvgDecimalReturnType(decimalArgType);
      Type inferredSumType = context.getTypeConversion().inferAvgDecimalSumType(decimalArgType);

      // The cast assumes the base partial type is a struct.
      StructType partialType = (StructType) sig.getPartialType();
      // The new partial struct keeps the field names and the first field's type and replaces the
      // second field's type with the inferred sum type, so it has exactly two field types.
      Type inferredPartialType = new SimpleStructType(partialType.getFieldNames(),
                                                      Arrays.asList(partialType.getFieldType(0), inferredSumType));
      // Both setters change sig itself, which is then returned.
      sig.setReturnType(inferredReturnType);
      sig.setPartialType(inferredPartialType);
      return sig;
    }
  }

  /** SINGLE_VALUE */
  public static class SingleValueBuffer<T> {
    /**
     * Null means no non-null value has been kept yet.
     */
    public T value;
  }

  /**
   * Base for evaluators that keep one value: the buffer itself serves as the partial, and
   * terminate returns the kept value, or null if none was kept.
   */
  public static abstract class SingleValueEval<T> extends JavaAggregationEvaluator1Param<T, SingleValueBuffer<T>, SingleValueBuffer<T>,
      T> {
    @Override
    public SingleValueBuffer<T> terminatePartial(SingleValueBuffer<T> tSingleValueBuffer) {
      return tSingleValueBuffer;
    }

    @Override
    public T terminate(SingleValueBuffer<T> buffer) {
      return buffer.value;
    }
  }

  /** MAX, MIN */
  public static abstract class MinMaxEval<@IsComparable T extends Comparable<T>> extends SingleValueEval<T> {
    /**
     * Set once by the subclass constructor: true selects MIN behavior, false selects MAX.
     */
    boolean min;

    MinMaxEval(boolean min) {
      this.min = min;
    }

    @Override
    public void iterate(SingleValueBuffer<T> buffer, T value) {
      // Null inputs are ignored, so MIN or MAX over only nulls stays null.
      if (value == null) {
        return;
      }
      if (buffer.value == null) {
        buffer.value = value;
      } else {
        // replace when the new value is smaller (MIN) or larger (MAX)
        int cmp = buffer.value.compareTo(value);
        // For MIN, buffer 5 and value 3 give cmp > 0, which equals min, so 3 is kept; for MAX the
        // same pair keeps 5. When cmp is 0, the earlier of two equal values stays.
        if (cmp != 0 && (cmp > 0) == min) {
          buffer.value = value;
        }
      }
    }

    @Override
    public void merge(SingleValueBuffer<T> buffer, SingleValueBuffer<T> partial) {
      // An empty partial adds nothing.
      if (partial.value == null) {
        return;
      }
      if (buffer.value == null) {
        buffer.value = partial.value;
      } else {
        int cmp = buffer.value.compareTo(partial.value);
        // Uses the same replacement rule as iterate, so merging partials picks the same winner as
        // seeing all rows in one buffer.
        if (cmp != 0 && (cmp > 0) == min) {
          buffer.value = partial.value;
        }
      }
    }
  }

  /**
   * Overload for a Void argument: inputs are ignored and terminate returns null, so the result is
   * null.
   */
  public static abstract class MinMaxVoidEval extends JavaAggregationEvaluator1Param<Void, SingleValueBuffer<Integer>, SingleValueBuffer<Integer>, Void> {

    @Override
    public void iterate(SingleValueBuffer<Integer> integerSingleValueBuffer, Void aVoid) {
    }

    @Override
    public SingleValueBuffer<Integer> terminatePartial(SingleValueBuffer<Integer> integerSingleValueBuffer) {
      // The value is cleared before the buffer is handed out as the partial.
      integerSingleValueBuffer.value = null;
      return integerSingleValueBuffer;
    }

    @Override
    public void merge(SingleValueBuffer<Integer> integerSingleValueBuffer, SingleValueBuffer<Integer> partial) {
    }

    @Override
    public Void terminate(SingleValueBuffer<Integer> singleValueBuffer) {
      return null;
    }
  }

  /**
   * Min covers comparable argument types, and MinVoid covers Void arguments.
   */
  public class MIN extends BuiltInJavaAggregationFunction {

    public class Min<@IsComparable T extends Comparable<T>>
        extends MinMaxEval<T> {
      public Min() {
        // true makes the shared comparison keep the smaller value.
        super(true);
      }
    }

    public class MinVoid extends MinMaxVoidEval {

    }
  }

  public class MAX extends BuiltInJavaAggregationFunction {

    public class Max<@IsComparable T extends Comparable<T>>
        extends MinMaxEval<T> {

      public Max() {
        // false makes the shared comparison keep the larger value.
        super(false);
      }
    }

    public class MaxVoid extends MinMaxVoidEval {

    }
  }

  /** AT_MOST_ONE_ROW */
  public static class AtMostOneRowBuffer<T> {
    /**
     * Holds the single row's value, which may itself be null.
     */
    public T value;
    /**
     * Tells one row with a null value apart from no row at all, since value alone cannot.
     */
    public boolean valid;
  }

  /**
   * Passes through the value of a row set that must contain at most one row, and fails at run time
   * otherwise.
   */
  public static class AT_MOST_ONE_ROW extends BuiltInJavaAggregationFunction {

    public static class AtMostOneRow<T> extends JavaAggregationEvaluator1Param<T, AtMostOneRowBuffer<T>,
        SingleValueBuffer<T>, T> {

      @Override
      public void iterate(AtMostOneRowBuffer<T> buffer, T p) {
        // A second row in the same buffer throws, even when the first row's value was null.
        if (buffer.valid) {
          throw new RuntimeException("rowset should have only one row");
        }
        buffer.value = p;
        buffer.valid = true;
      }

      @Override
      public SingleValueBuffer<T> terminatePartial(AtMostOneRowBuffer<T> buffer) {
        // Throws when the buffer saw no row, so an empty buffer never produces a partial.
        if (!buffer.valid) {
          throw new UnsupportedOperationException("if there is no input at all, should not call this method");
        }
        // The partial carries only the value: receiving a partial already means one row existed,
        // so merge sets valid itself.
        SingleValueBuffer<T> res = new SingleValueBuffer<>();
        res.value = buffer.value;
        return res;
      }

      @Override
      public void merge(AtMostOneRowBuffer<T> buffer, SingleValueBuffer<T> partial) {
        // A partial arriving after a row or after another partial throws, which keeps the
        // at-most-one-row rule across merged buffers.
        if (buffer.valid) {
          throw new RuntimeException("rowset should have only one row");
        }
        buffer.valid = true;
        buffer.value = partial.value;
      }

      @Override
      public T terminate(AtMostOneRowBuffer<T> buffer) {
        // With no rows at all, value was never set and the result is null.
        return buffer.value;
      }
    }
  }

  /** MEDIAN */
  public static class MedianBuffer<T> {
    /**
     * Each buffer starts with its own empty list.
     */
    public List<T> values = new ArrayList<>();
  }

  public class MEDIAN extends BuiltInJavaAggregationFunction {

    abstract class Median<T> extends JavaAggregationEvaluator1Param<T, MedianBuffer<T>, MedianBuffer<T>, T> {

      @Override
      public MedianBuffer<T> terminatePartial(MedianBuffer<T> buffer) {
        return null;
      }

      @Override
      public void merge(MedianBuffer<T> buffer, MedianBuffer<T> partial) {
      }

      @Override
      public T terminate(MedianBuffer<T> buffer) {
        return null;
      }
    }

    public class MedianDouble extends Median<Double> {

      @Override
      public void iterate(MedianBuffer<Double> buffer, @NotVoid Double value) {
        throw new UnsupportedOperationException();
      }
    }

    public class MedianDecimal extends Median<BigDecimal> {

      @Override
      public void iterate(MedianBuffer<BigDecimal> buffer, @NotVoid BigDecimal value) {
        throw new UnsupportedOperationException();
      }
    }

    /**
     * For decimal arguments, the return type is inferred from the argument type, and the partial
     * becomes a struct whose one field type is an array of the argument's decimal type; other
     * argument types keep the base signature.
     */
    @Override
    public ResolvedAggregationFunctionSignature resolve(
        FunctionArgumentsInfo packedFunctionArguments,
        Collection<FunctionResolveException> resolveErrors) {
      ResolvedAggregationFunctionSignature sig = super.resolve(packedFunctionArguments, resolveErrors);
      // When base resolution reported any error, the signature goes back unchanged.
      if (!resolveErrors.isEmpty()) {
        return sig;
      }
      Type argType = sig.getExpectedArgumentTypes().get(0);
      if (argType instanceof DecimalType) {
        DecimalType decimalArgType = (DecimalType) argType;
        sig.setReturnType(context.getTypeConversion().inferMedianDecimalReturnType(decimalArgType));

        StructType partialType = (StructType) sig.getPartialType();
        // Keeps the base partial's field names but gives a single field type.
        partialType = new SimpleStructType(partialType.getFieldNames(),
                                           Collections.singletonList(
                                               BuiltInArrayTypeDefinition.getInstance().instantiate(decimalArgType)));
        sig.setPartialType(partialType);
      }
      return sig;
    }
  }

  /** VARIANCE */
  public static class VarianceBuffer {
    public long count;
    public double sum;
    public double variance;
  }

  /**
   * Buffer and partial share type B; the parameter order <P, B, R> is mapped to the base order of
   * result, buffer, partial, argument.
   */
  public static abstract class AbstractVarianceEvaluator<P, B, R> extends JavaAggregationEvaluator1Param<R, B, B, P> {
    @Override
    public B terminatePartial(B buffer) {
      return null;
    }

    @Override
    public void merge(B buffer, B partial) {
    }

    @Override
    public void iterate(B buffer, P p) {
    }
  }

  /**
   * Population form: terminate divides the accumulated variance field by the row count.
   */
  public static class VARIANCE extends BuiltInJavaAggregationFunction {
    public static abstract class AbstractEval<T> extends AbstractVarianceEvaluator<T, VarianceBuffer, Double> {
      @Override
      public Double terminate(VarianceBuffer buffer) {
        long count = buffer.count;
        // No rows gives null, and exactly one row gives 0.0.
        if (count == 0) {
          return null;
        } else if (count > 1) {
          // E.g. a variance field of 8.0 over 4 rows gives 2.0.
          return buffer.variance / count;
        } else {
          return 0.0;
        }
      }
    }

    public static class VarianceDouble extends AbstractEval<Double> {
      @Override
      public void iterate(VarianceBuffer buffer, @NotNull Double v) {
      }
    }

    public static class VarianceDecimal extends AbstractEval<BigDecimal> {
      @Override
      public void iterate(VarianceBuffer buffer, @NotNull BigDecimal v) {
      }
    }
  }

  /**
   * Inherits VARIANCE's evaluators unchanged, so it yields the same population result.
   */
  public static class VAR_POP extends VARIANCE {}

  /** VAR_SAMP */
  public static class VAR_SAMP extends BuiltInJavaAggregationFunction {
    /**
     * Sample form: the accumulated variance field is divided by count - 1 instead of count.
     */
    public static abstract class AbstractEval<P> extends AbstractVarianceEvaluator<P, VarianceBuffer, Double> {
      @Override
      public Double terminate(VarianceBuffer buffer) {
        long count = buffer.count;
        if (count == 0) {
          return null;
        } else if (count == 1) {
          return 0.0;
        } else {
          // E.g. a variance field of 8.0 over 5 rows gives 8.0 / 4 = 2.0.
          return buffer.variance / (count - 1);
        }
      }
    }

    public static class VarSampDouble extends AbstractEval<Double> {
      @Override
      public void iterate(VarianceBuffer buffer, @NotVoid Double v) {
      }
    }

    public static class VarSampDecimal extends AbstractEval<BigDecimal> {
      @Override
      public void iterate(VarianceBuffer buffer, @NotVoid BigDecimal v) {
      }
    }
  }

  /** SUM */
  public static class SumBuffer<T> {
    /**
     * Null until the first value is added, so a group with no values sums to null rather than 0.
     */
    public T sum;
  }

  public class SUM extends BuiltInJavaAggregationFunction {

    /**
     * The argument, the running sum and the result all share type P.
     */
    abstract public class AbstractSum<P> extends JavaAggregationEvaluator1Param<P, SumBuffer<P>, SumBuffer<P>, P> {

      @Override
      public void iterate(SumBuffer<P> pSumBuffer, P p) {
      }

      @Override
      public SumBuffer<P> terminatePartial(SumBuffer<P> pSumBuffer) {
        return null;
      }

      @Override
      public void merge(SumBuffer<P> pSumBuffer, SumBuffer<P> partial) {
      }

      @Override
      public P terminate(SumBuffer<P> pSumBuffer) {
        return null;
      }
    }

    public class SumBigint extends AbstractSum<Long> {

      /**
       * Long addition wraps around on overflow without throwing, as Java long arithmetic does.
       */
      @Override
      public void iterate(SumBuffer<Long> pSumBuffer, @NotVoid Long p) {
        // Adds into the boxed sum field. A null sum means no row has arrived yet, so the first row
        // becomes the sum.
        pSumBuffer.sum = pSumBuffer.sum == null ? p : pSumBuffer.sum + p;
      }

      @Override
      public SumBuffer<Long> terminatePartial(SumBuffer<Long> pSumBuffer) {
        // Returns the buffer object itself as the partial.
        return pSumBuffer;
      }

      @Override
      public void merge(SumBuffer<Long> pSumBuffer, SumBuffer<Long> partial) {
        // A sum is null while its rows had no value
        if (partial.sum != null) {
          // E.g. buffer null with partial 5 gives 5, and buffer 3 with partial 5 gives 8.
          pSumBuffer.sum = pSumBuffer.sum == null ? partial.sum : pSumBuffer.sum + partial.sum;
        }
      }

      @Override
      public Long terminate(SumBuffer<Long> pSumBuffer) {
        // Null if no value was ever added.
        return pSumBuffer.sum;
      }
    }

    public class SumDouble extends AbstractSum<Double> {
      @Override
      public void iterate(SumBuffer<Double> pSumBuffer, @NotVoid Double p) {
        // Same null-first rule as the bigint overload, with double addition.
        pSumBuffer.sum = pSumBuffer.sum == null ? p : pSumBuffer.sum + p;
      }

      @Override
      public SumBuffer<Double> terminatePartial(SumBuffer<Double> pSumBuffer) {
        return pSumBuffer;
      }

      @Override
      public void merge(SumBuffer<Double> pSumBuffer, SumBuffer<Double> partial) {
        if (partial.sum != null) {
          pSumBuffer.sum = pSumBuffer.sum == null ? partial.sum : pSumBuffer.sum + partial.sum;
        }
      }

      @Override
      public Double terminate(SumBuffer<Double> pSumBuffer) {
        return pSumBuffer.sum;
      }
    }

    public class SumDecimal extends AbstractSum<BigDecimal> {
      @Override
      public void iterate(SumBuffer<BigDecimal> buffer, @NotVoid BigDecimal p) {
        // BigDecimal addition is exact, and the result is assigned back because add returns a new
        // value.
        buffer.sum = buffer.sum == null ? p : buffer.sum.add(p);
      }

      @Override
      public SumBuffer<BigDecimal> terminatePartial(SumBuffer<BigDecimal> buffer) {
        return buffer;
      }

      @Override
      public void merge(SumBuffer<BigDecimal> buffer, SumBuffer<BigDecimal> partial) {
        if (partial.sum != null) {
          // A null partial is skipped, and a null buffer takes the partial's sum as is.
          buffer.sum = buffer.sum == null ? partial.sum : buffer.sum.add(partial.sum);
        }
      }

      @Override
      public BigDecimal terminate(SumBuffer<BigDecimal> buffer) {
        return buffer.sum;
      }
    }

    /**
     * For decimal arguments, the return type is inferred from the argument type and reused as the
     * single field type of the partial struct, so the running sum and the final result share one
     * type.
     */
    @Override
    public ResolvedAggregationFunctionSignature resolve(
        FunctionArgumentsInfo packedFunctionArguments,
        Collection<FunctionResolveException> resolveErrors) {
      ResolvedAggregationFunctionSignature sig = super.resolve(packedFunctionArguments, resolveErrors);
      // When base resolution reported any error, the signature goes back unchanged.
      if (!resolveErrors.isEmpty()) {
        return sig;
      }

      Type argType = sig.getExpectedArgumentTypes().get(0);
      if (!(argType instanceof DecimalType)) {
        return sig;
      }

      Type returnType = context.getTypeConversion().inferSumDecimalReturnType((DecimalType) argType);
      StructType partialType = (StructType) sig.getPartialType();
      // Keeps the base partial's field names and replaces its field types with one entry, the
      // inferred return type.
      partialType = new SimpleStructType(partialType.getFieldNames(), Collections.singletonList(returnType));
      sig.setReturnType(returnType);
      sig.setPartialType(partialType);
      return sig;
    }
  }

  /** WM_CONCAT */
  public static class WmConcatBuffer {
    public String HA_INTERNAL0;
    public String HA_INTERNAL1;
  }

  /**
   * Marked as not deterministic through its traits.
   */
  @AggregationFunctionTraits(isDeterministic = false)
  public static class WM_CONCAT extends BuiltInJavaAggregationFunction {

    public static class WmConcat extends JavaAggregationEvaluator2Param<String, WmConcatBuffer, WmConcatBuffer,
        String, String> {
      /**
       * The separator comes first and carries NotNull, IsConstant and NoConversion markers; the
       * string to join comes second.
       */
      @Override
      public void iterate(WmConcatBuffer wmConcatBuffer,
                          @NotNull @IsConstant @NoConversion String separator, String str) {
      }

      @Override
      public WmConcatBuffer terminatePartial(WmConcatBuffer wmConcatBuffer) {
        return null;
      }

      @Override
      public void merge(WmConcatBuffer wmConcatBuffer, WmConcatBuffer wmConcatBuffer2) {
      }

      @Override
      public String terminate(WmConcatBuffer wmConcatBuffer) {
        return null;
      }
    }
  }

  /** CORR */
  public static class CorrBuffer {
    public long count;
    public double xavg;
    public double yavg;
    public double xvar;
    public double yvar;
    public double covar;
  }

  public static class CORR extends BuiltInJavaAggregationFunction {

    public static class Evaluator<@IsNumber(allowString = false) M,
        @IsNumber(allowString = false) N>
        extends JavaAggregationEvaluator2Param<Double, CorrBuffer, CorrBuffer, M, N> {
      @Override
      public void iterate(CorrBuffer corrBuffer, M m, N n) {
      }

      @Override
      public CorrBuffer terminatePartial(CorrBuffer corrBuffer) {
        // The buffer itself is returned as the partial.
        return corrBuffer;
      }

      @Override
      public void merge(CorrBuffer corrBuffer, CorrBuffer partial) {
      }

      /**
       * Divides covar by the square roots of xvar and yvar.
       */
      @Override
      public Double terminate(CorrBuffer corrBuffer) {
        long count = corrBuffer.count;
        // Fewer than two rows give null.
        if (count < 2) {
          return null;
        } else {
          // E.g. covar 6, xvar 4 and yvar 9 give 6 / 2 / 3 = 1.0.
          return corrBuffer.covar / Math.sqrt(corrBuffer.xvar) / Math.sqrt(corrBuffer.yvar);
        }
      }
    }
  }

  /** COVAR_* */
  public static class CovarianceBuffer {
    public long count;
    public double xarg;
    public double yarg;
    public double covar;
  }

  /**
   * Shared by COVARIANCE and COVAR_SAMP, which differ only in terminate; both argument types are
   * marked as numbers with strings not allowed.
   */
  public static abstract class AbstractCovarianceEvaluator<@IsNumber(allowString = false) P1,
      @IsNumber(allowString = false) P2>
      extends JavaAggregationEvaluator2Param<Double, CovarianceBuffer, CovarianceBuffer, P1, P2> {

    @Override
    public void iterate(CovarianceBuffer covarianceBuffer, P1 p1, P2 p2) {
    }

    @Override
    public CovarianceBuffer terminatePartial(CovarianceBuffer covarianceBuffer) {
      return null;
    }

    @Override
    public void merge(CovarianceBuffer covarianceBuffer, CovarianceBuffer partial) {
    }
  }

  /**
   * Population covariance: the covar field divided by the row count.
   */
  public static class COVARIANCE extends BuiltInJavaAggregationFunction {

    public static class Evaluator<P1, P2> extends AbstractCovarianceEvaluator<P1, P2> {
      @Override
      public Double terminate(CovarianceBuffer buffer) {
        long count = buffer.count;
        if (count == 0) {
          // No rows gives null, not a division by zero.
          return null;
        } else {
          // E.g. a covar field of 12.0 over 4 rows gives 3.0.
          return buffer.covar / count;
        }
      }
    }
  }

  /**
   * Inherits COVARIANCE's evaluator unchanged, so it yields the same population result.
   */
  public static class COVAR_POP extends COVARIANCE {}

  /**
   * Sample covariance: the covar field divided by count - 1.
   */
  public static class COVAR_SAMP extends BuiltInJavaAggregationFunction {
    public static class Evaluator<P1, P2> extends AbstractCovarianceEvaluator<P1, P2> {
      @Override
      public Double terminate(CovarianceBuffer buffer) {
        long count = buffer.count;
        if (count == 0) {
          return null;
        } else if (count == 1) {
          // One row returns 0.0 because count - 1 would make the divisor zero.
          return 0.0;
        } else {
          // E.g. a covar field of 10.0 over 3 rows gives 10.0 / 2 = 5.0.
          return buffer.covar / (count - 1);
        }
      }
    }

  }

  /** PERCENTILE */
  public static class PercentileBuffer<T> {
    public Map<Long, Long> counts;
    public T percentile;
  }

  public static class PERCENTILE extends BuiltInJavaAggregationFunction {
    /**
     * Takes a Long column and a percentile argument of type P, and the result has the same type P,
     * so the overloads differ by what P is.
     */
    abstract public static class AbstractPercentile<P>
        extends JavaAggregationEvaluator2Param<P, PercentileBuffer<P>, PercentileBuffer<P>,
        Long, P> {
      @Override
      public void iterate(PercentileBuffer<P> pPercentileBuffer, Long aLong, P p) {
      }

      @Override
      public PercentileBuffer<P> terminatePartial(PercentileBuffer<P> pPercentileBuffer) {
        // The buffer itself is returned as the partial.
        return pPercentileBuffer;
      }

      @Override
      public void merge(PercentileBuffer<P> pPercentileBuffer, PercentileBuffer<P> partial) {
      }

      @Override
      public P terminate(PercentileBuffer<P> pPercentileBuffer) {
        return null;
      }
    }

    public static class Percentile extends AbstractPercentile<Double> {
      @Override
      public void iterate(PercentileBuffer<Double> doublePercentileBuffer, Long col, Double p) {
      }
    }

    /**
     * With P as List<Double>, both the second argument and the result are lists.
     */
    public static class PercentileArray extends AbstractPercentile<List<Double>> {
      @Override
      public void iterate(PercentileBuffer<List<Double>> listPercentileBuffer, Long col, List<Double> p) {
      }
    }
  }

  /** COLLECT_LIST */
  public static class CollectListBuffer<T> {
    public List<T> values;
  }

  /**
   * Shared by COLLECT_LIST and COLLECT_SET; the result type is a List of the argument type.
   */
  public static abstract class AbstractCollectListEvaluator<T>
      extends JavaAggregationEvaluator1Param<List<T>, CollectListBuffer<T>, CollectListBuffer<T>, T> {

    @Override
    public void iterate(CollectListBuffer<T> tCollectListBuffer, T t) {
    }

    @Override
    public CollectListBuffer<T> terminatePartial(CollectListBuffer<T> tCollectListBuffer) {
      return null;
    }

    @Override
    public void merge(CollectListBuffer<T> tCollectListBuffer, CollectListBuffer<T> partial) {
    }

    @Override
    public List<T> terminate(CollectListBuffer<T> tCollectListBuffer) {
      return null;
    }
  }

  /**
   * Its evaluator adds nothing to the shared base.
   */
  public static class COLLECT_LIST extends BuiltInJavaAggregationFunction {

    public static class Evaluator<T> extends AbstractCollectListEvaluator<T> {}
  }

  /** COLLECT_SET */
  public static class COLLECT_SET extends BuiltInJavaAggregationFunction {

    /**
     * Declares the same evaluator shape as COLLECT_LIST; neither subclass overrides anything.
     */
    public static class Evaluator<T> extends AbstractCollectListEvaluator<T> {}
  }

  /** COMPUTE_STATS **/
  public static abstract class BasicStats {
    public String columnType;
    public Long countNulls;
    public Long numDistinctValues;
    public Binary ndvBitVector;
  }

  /**
   * Adds min and max typed as the numeric column type.
   */
  public static class NumericTypeStats<T extends Number> extends BasicStats {
    public T min;
    public T max;
  }

  /**
   * Adds length statistics and is used for both string and binary columns.
   */
  public static class StringTypeStats extends BasicStats {
    public Long maxLength;
    public Long sumLength;
  }

  public static class COMPUTE_STATS extends BuiltInJavaAggregationFunction {

    /**
     * The result is declared as BasicStats while the buffer and partial are the concrete stats
     * type R; the arguments are the column value of type C followed by a Long sample rate.
     */
    abstract public static class AbstractComputeStats<R extends BasicStats, C>
        extends JavaAggregationEvaluator2Param<BasicStats, R, R, C, Long> {
      @Override
      public void iterate(R r, C c, Long sampleRate) {
      }

      @Override
      public R terminatePartial(R r) {
        return null;
      }

      @Override
      public void merge(R r, R r2) {
      }

      @Override
      public BasicStats terminate(R r) {
        return null;
      }
    }

    /**
     * Narrows terminate's return type to the numeric stats buffer type, which Java allows as a
     * covariant override.
     */
    public static class ComputeStatsNumeric<T extends Number>
        extends AbstractComputeStats<NumericTypeStats<T>, T> {
      @Override
      public void iterate(NumericTypeStats<T> tNumericTypeStats, T col, Long sampleRate) {
      }

      @Override
      public NumericTypeStats<T> terminate(NumericTypeStats<T> stringTypeStats) {
        return null;
      }
    }

    public static class ComputeStatsString extends AbstractComputeStats<StringTypeStats, String> {
      @Override
      public void iterate(StringTypeStats tNumericTypeStats, String col, Long sampleRate) {
      }

      @Override
      public StringTypeStats terminate(StringTypeStats stringTypeStats) {
        return null;
      }
    }

    /**
     * Reuses the string stats buffer for binary column values.
     */
    public static class ComputeStatsBinary extends AbstractComputeStats<StringTypeStats, Binary> {
      @Override
      public void iterate(StringTypeStats tNumericTypeStats, Binary col, Long sampleRate) {
      }

      @Override
      public StringTypeStats terminate(StringTypeStats stringTypeStats) {
        return null;
      }
    }
  }

  /** NDV **/
  public static class NdvBuffer {
    public Binary bitVector;
  }

  /**
   * Holds a distinct-value count together with a bit vector.
   */
  public static class NdvResult {
    public Long numDistinctValues;
    public Binary ndvBitVector;
  }

  public static class NDV extends BuiltInJavaAggregationFunction {
    /**
     * Declares NdvBuffer as both buffer and partial and NdvResult as the result, for any argument
     * type P.
     */
    public static class Ndv<P> extends JavaAggregationEvaluator1Param<NdvResult, NdvBuffer, NdvBuffer, P> {
      @Override
      public void iterate(NdvBuffer r, P p) {
      }

      @Override
      public NdvBuffer terminatePartial(NdvBuffer r) {
        return null;
      }

      @Override
      public void merge(NdvBuffer r, NdvBuffer r2) {
      }

      @Override
      public NdvResult terminate(NdvBuffer r) {
        return null;
      }
    }
  }

  /** TOP_K **/
  public static class TopKBuffer<P> {
    public String aux;
    public Map<P, Long> topK;
  }

  public static class TOPK extends BuiltInJavaAggregationFunction {
    /**
     * The buffer and partial are the raw TopKBuffer type, while the result is a map from argument
     * value to a Long.
     */
    public static class TopK<P> extends JavaAggregationEvaluator1Param<Map<P, Long>, TopKBuffer, TopKBuffer, P> {
      @Override
      public void iterate(TopKBuffer r, P p) {
      }

      @Override
      public TopKBuffer terminatePartial(TopKBuffer r) {
        return null;
      }

      @Override
      public void merge(TopKBuffer r, TopKBuffer r2) {
      }

      @Override
      public Map<P, Long> terminate(TopKBuffer r) {
        return null;
      }
    }
  }

}
