/*
 * Declares built-in window and aggregate functions as static method signatures on a
 * BuiltInFunctionProvider. Each overload fixes the argument and return types. Annotations attach
 * per-function requirement levels for DISTINCT, star, windowing and ORDER BY, and per-argument
 * rules such as constant, range, no-conversion and not-null. Some overloads also name TypeResolver
 * classes for decimal results. No method computes a value: each one either throws
 * UnsupportedOperationException or delegates to an overload that throws. The shorter overloads
 * show the default arguments: LAG and LEAD use offset 1 and a null default, while FIRST_VALUE,
 * LAST_VALUE and NTH_VALUE pass skipNulls false.
 */
package com.aliyun.odps.compiler.function.builtin.odps;

import com.aliyun.odps.compiler.function.IsComparable;
import com.aliyun.odps.compiler.function.IsConstant;
import com.aliyun.odps.compiler.function.IsNumber;
import com.aliyun.odps.compiler.function.IsRange;
import com.aliyun.odps.compiler.function.NoConversion;
import com.aliyun.odps.compiler.function.NotNull;
import com.aliyun.odps.compiler.function.NotVoid;
import com.aliyun.odps.compiler.function.RequirementLevel;
import com.aliyun.odps.compiler.function.TypeResolver;
import com.aliyun.odps.compiler.function.WindowFunctionTraits;
import com.aliyun.odps.data.IntervalDayTime;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;

public class BuiltInWindowFunctions extends BuiltInFunctionProvider {

  /**
   * Zero-argument COUNT requires the star form and forbids DISTINCT; counting a given expression
   * goes through the one-argument overload below, whose traits all stay at their defaults.
   */
  @WindowFunctionTraits(distinct = RequirementLevel.FORBIDDEN, star = RequirementLevel.MANDATORY)
  public static Long COUNT() {
    throw new UnsupportedOperationException();
  }

  /**
   * Takes an argument of any Java type as Object, and the result is a Long either way.
   */
  @WindowFunctionTraits()
  public static Long COUNT(Object arg) {
    throw new UnsupportedOperationException();
  }

  /**
   * Having both Double and BigDecimal overloads lets overload resolution choose by argument type;
   * the Double form simply returns Double.
   */
  @WindowFunctionTraits
  public static Double AVG(@NotNull Double expr) {
    throw new UnsupportedOperationException();
  }

  /**
   * The result type is taken from AvgDecimalReturnTypeResolver rather than from the declared
   * BigDecimal alone.
   */
  @WindowFunctionTraits
  @TypeResolver(AvgDecimalReturnTypeResolver.class)
  public static BigDecimal AVG(@NotNull BigDecimal expr) {
    throw new UnsupportedOperationException();
  }

  @WindowFunctionTraits
  public static <@IsComparable T extends Comparable<T>> T MAX(T Number) {
    throw new UnsupportedOperationException();
  }

  /**
   * Same typing as MAX: the result type equals the argument type T.
   */
  @WindowFunctionTraits
  public static <@IsComparable T extends Comparable<T>> T MIN(T expr) {
    throw new UnsupportedOperationException();
  }

  // window would not be supported
  @WindowFunctionTraits(
      distinct = RequirementLevel.FORBIDDEN,
      windowing = RequirementLevel.FORBIDDEN,
      orderBy = RequirementLevel.FORBIDDEN
  )
  public static Double MEDIAN(Double number) {
    throw new UnsupportedOperationException();
  }

  /**
   * Decimal counterpart of the MEDIAN above, with the same three FORBIDDEN traits plus
   * MedianDecimalReturnTypeResolver for the result type.
   */
  @WindowFunctionTraits(
      distinct = RequirementLevel.FORBIDDEN,
      windowing = RequirementLevel.FORBIDDEN,
      orderBy = RequirementLevel.FORBIDDEN
  )
  @TypeResolver(MedianDecimalReturnTypeResolver.class)
  public static BigDecimal MEDIAN(BigDecimal number) {
    throw new UnsupportedOperationException();
  }

  /**
   * The three standard-deviation functions declare only Double overloads, unlike SUM and AVG,
   * which also have BigDecimal forms.
   */
  @WindowFunctionTraits
  public static Double STDDEV(Double expr) {
    throw new UnsupportedOperationException();
  }

  @WindowFunctionTraits
  public static Double STDDEV_SAMP(Double expr) {
    throw new UnsupportedOperationException();
  }

  @WindowFunctionTraits
  public static Double STDDEV_POP(Double number) {
    throw new UnsupportedOperationException();
  }

  /**
   * SUM keeps the argument's family in its result: a Long argument gives Long, Double gives
   * Double, and BigDecimal defers to SumAggTypeResolver.
   */
  @WindowFunctionTraits
  public static Long SUM(Long expr) {
    throw new UnsupportedOperationException();
  }

  @WindowFunctionTraits
  public static Double SUM(Double expr) {
    throw new UnsupportedOperationException();
  }

  @WindowFunctionTraits
  @TypeResolver(SumAggTypeResolver.class)
  public static BigDecimal SUM(BigDecimal expr) {
    throw new UnsupportedOperationException();
  }

  /**
   * Ranking functions forbid DISTINCT and a window frame; ORDER BY is left at the annotation
   * default instead of being set here.
   */
  @WindowFunctionTraits(
      distinct = RequirementLevel.FORBIDDEN,
      windowing = RequirementLevel.FORBIDDEN
  )
  public static Long RANK() {
    throw new UnsupportedOperationException();
  }

  @WindowFunctionTraits(
      distinct = RequirementLevel.FORBIDDEN,
      windowing = RequirementLevel.FORBIDDEN
  )
  public static Long DENSE_RANK() {
    throw new UnsupportedOperationException();
  }

  /**
   * Full LAG form: offset must be a non-null BigInt constant, taken without implicit conversion
   * and at least 1; defaultValue must be a constant of the same type T as expr, which is also the
   * result type.
   */
  @WindowFunctionTraits(
      distinct = RequirementLevel.FORBIDDEN,
      windowing = RequirementLevel.FORBIDDEN,
      orderBy = RequirementLevel.MANDATORY
  )
  public static <T> T LAG(
      T expr,
      @NotNull @IsConstant(expect = "BigInt") @NoConversion @IsRange(minValue = 1) Long offset,
      @IsConstant T defaultValue) {
    throw new UnsupportedOperationException();
  }

  @WindowFunctionTraits(
      distinct = RequirementLevel.FORBIDDEN,
      windowing = RequirementLevel.FORBIDDEN,
      orderBy = RequirementLevel.MANDATORY
  )
  public static <T> T LAG(
      T expr,
      @NotNull @IsConstant(expect = "BigInt") @NoConversion @IsRange(minValue = 1) Long offset
  ) {
    // Fills in a null default, so LAG(x, 2) is declared equivalent to LAG(x, 2, null).
    return LAG(expr, offset, null);
  }

  @WindowFunctionTraits(
      distinct = RequirementLevel.FORBIDDEN,
      windowing = RequirementLevel.FORBIDDEN,
      orderBy = RequirementLevel.MANDATORY
  )
  public static <T> T LAG(
      T expr) {
    // Fills both defaults: LAG(x) becomes LAG(x, 1, null), and the literal 1L meets the minValue 1
    // range.
    return LAG(expr, 1L, null);
  }

  @WindowFunctionTraits(
      distinct = RequirementLevel.FORBIDDEN,
      windowing = RequirementLevel.FORBIDDEN,
      orderBy = RequirementLevel.MANDATORY
  )
  public static <T> T LEAD(
      T expr,
      @NotNull @IsConstant(expect = "BigInt") @NoConversion @IsRange(minValue = 1) Long offset,
      @IsConstant T defaultValue) {
    // Mirrors the three-argument LAG with identical traits and argument rules.
    throw new UnsupportedOperationException();
  }

  @WindowFunctionTraits(
      distinct = RequirementLevel.FORBIDDEN,
      windowing = RequirementLevel.FORBIDDEN,
      orderBy = RequirementLevel.MANDATORY
  )
  public static <T> T LEAD(
      T expr,
      @NotNull @IsConstant(expect = "BigInt") @NoConversion @IsRange(minValue = 1) Long offset) {
    // Defaults defaultValue to null, as the two-argument LAG does.
    return LEAD(expr, offset, null);
  }

  @WindowFunctionTraits(
      distinct = RequirementLevel.FORBIDDEN,
      windowing = RequirementLevel.FORBIDDEN,
      orderBy = RequirementLevel.MANDATORY)
  public static <T> T LEAD(
      T expr) {
    // LEAD(x) becomes LEAD(x, 1, null).
    return LEAD(expr, 1L, null);
  }

  /**
   * ORDER BY is OPTIONAL here, whereas LAG and LEAD make it MANDATORY.
   */
  @WindowFunctionTraits(distinct = RequirementLevel.FORBIDDEN,
      windowing = RequirementLevel.FORBIDDEN,
      orderBy = RequirementLevel.OPTIONAL)
  public static Double CUME_DIST() {
    throw new UnsupportedOperationException();
  }
  /**
   * PERCENT_RANK()
   */
  @WindowFunctionTraits(distinct = RequirementLevel.FORBIDDEN, windowing = RequirementLevel.FORBIDDEN)
  public static Double PERCENT_RANK() {
    // PERCENT_RANK sets only distinct and windowing, so orderBy keeps the annotation default;
    // CUME_DIST and ROW_NUMBER set it to OPTIONAL instead.
    throw new UnsupportedOperationException();
  }

  /**
   * ROW_NUMBER()
   */
  @WindowFunctionTraits(distinct = RequirementLevel.FORBIDDEN,
      windowing = RequirementLevel.FORBIDDEN,
      orderBy = RequirementLevel.OPTIONAL)
  public static Long ROW_NUMBER() {
    // Traits match CUME_DIST exactly.
    throw new UnsupportedOperationException();
  }

  /**
   * SESSION_NUMBER(TIMESTAMP, INTERVAL DAY TO SECOND)
   */
  @WindowFunctionTraits(distinct = RequirementLevel.FORBIDDEN,
      windowing = RequirementLevel.FORBIDDEN,
      orderBy = RequirementLevel.OPTIONAL)
  public static List<Timestamp> SESSION_NUMBER(Timestamp ts, IntervalDayTime threshold) {
    // Takes a timestamp and a day-time interval threshold, and is declared to return a list of
    // timestamps rather than a number.
    throw new UnsupportedOperationException();
  }

  /**
   * CLUSTER_SAMPLE(X, sample_num)
   */
  @WindowFunctionTraits(distinct = RequirementLevel.FORBIDDEN,
      orderBy = RequirementLevel.FORBIDDEN,
      windowing = RequirementLevel.FORBIDDEN)
  public static Boolean CLUSTER_SAMPLE(@NoConversion @IsRange(
      minValue = 1) Long x) {
    throw new UnsupportedOperationException();
  }

  /**
   * Both CLUSTER_SAMPLE overloads share the same traits; every Long argument must be at least 1
   * and is taken without conversion.
   */
  @WindowFunctionTraits(distinct = RequirementLevel.FORBIDDEN,
      orderBy = RequirementLevel.FORBIDDEN,
      windowing = RequirementLevel.FORBIDDEN)
  public static Boolean CLUSTER_SAMPLE(@NoConversion @IsRange(minValue = 1) Long x,
                                       @NoConversion @IsRange(minValue = 1) Long y) {
    throw new UnsupportedOperationException();
  }

  /**
   * NTILE(X)
   */
  @WindowFunctionTraits(distinct = RequirementLevel.FORBIDDEN,
      windowing = RequirementLevel.FORBIDDEN)
  public static Long NTILE(@NoConversion @IsRange(minValue = 1) Long x) {
    // The bucket count x must be at least 1 with no implicit conversion; like the ranking
    // functions, NTILE forbids DISTINCT and windowing.
    throw new UnsupportedOperationException();
  }

  /**
   * CORR aggregate function
   */
  @WindowFunctionTraits()
  public static <@IsNumber(allowString = false) M,
      @IsNumber(allowString = false) N> Double CORR(M a,
                                                    N b) {
    throw new UnsupportedOperationException();
  }

  /**
   * CORR, COVARIANCE, COVAR_POP and COVAR_SAMP use separate type variables M and N, so the two
   * arguments may be different numeric types; allowString false excludes strings, and the result
   * is Double.
   */
  @WindowFunctionTraits
  public static <@IsNumber(allowString = false) M,
      @IsNumber(allowString = false) N> Double COVARIANCE(M a,
                                                          N b) {
    throw new UnsupportedOperationException();
  }

  @WindowFunctionTraits
  public static <@IsNumber(allowString = false) M,
      @IsNumber(allowString = false) N> Double COVAR_POP(M a,
                                                         N b) {
    throw new UnsupportedOperationException();
  }

  @WindowFunctionTraits
  public static <@IsNumber(allowString = false) M,
      @IsNumber(allowString = false) N> Double COVAR_SAMP(M a,
                                                          N b) {
    throw new UnsupportedOperationException();
  }

  /**
   * Both VARIANCE overloads return Double, so a BigDecimal argument does not give a decimal result
   * as it does for SUM.
   */
  @WindowFunctionTraits
  public static Double VARIANCE(@NotVoid Double value) {
    throw new UnsupportedOperationException();
  }

  @WindowFunctionTraits
  public static Double VARIANCE(@NotVoid BigDecimal value) {
    throw new UnsupportedOperationException();
  }


  /**
   * VAR_POP and VAR_SAMP repeat the VARIANCE pattern: Double or BigDecimal input, with a Double
   * result.
   */
  @WindowFunctionTraits
  public static Double VAR_POP(@NotVoid Double value) {
    throw new UnsupportedOperationException();
  }

  @WindowFunctionTraits
  public static Double VAR_POP(@NotVoid BigDecimal value) {
    throw new UnsupportedOperationException();
  }

  @WindowFunctionTraits
  public static Double VAR_SAMP(@NotVoid Double value) {
    throw new UnsupportedOperationException();
  }

  @WindowFunctionTraits
  public static Double VAR_SAMP(@NotVoid BigDecimal value) {
    throw new UnsupportedOperationException();
  }

  /**
   * FIRST_VALUE(expression [, skipNulls] )
   */
  @WindowFunctionTraits
  public static <T> T FIRST_VALUE(T exp) {
    // An omitted skipNulls becomes Boolean.FALSE.
    return FIRST_VALUE(exp, Boolean.FALSE);
  }
  @WindowFunctionTraits
  public static <T> T FIRST_VALUE(T exp, Boolean skipNulls) {
    throw new UnsupportedOperationException();
  }

  /**
   * LAST_VALUE(expression [, skipNulls] )
   */
  @WindowFunctionTraits
  public static <T> T LAST_VALUE(T exp) {
    // Same default as FIRST_VALUE: skipNulls is Boolean.FALSE.
    return LAST_VALUE(exp, Boolean.FALSE);
  }
  @WindowFunctionTraits
  public static <T> T LAST_VALUE(T exp, Boolean skipNulls) {
    throw new UnsupportedOperationException();
  }

  /**
   * NTH_VALUE(expression, offset [, skipNulls] )
   */
  @WindowFunctionTraits
  public static <T> T NTH_VALUE(T exp, @IsConstant @IsRange(minValue = 1) Long off) {
    // off must be a constant of at least 1, but unlike LAG and LEAD it carries no @NotNull or
    // @NoConversion; skipNulls defaults to Boolean.FALSE.
    return NTH_VALUE(exp, off, Boolean.FALSE);
  }

  @WindowFunctionTraits
  public static <T> T NTH_VALUE(T exp, @IsConstant @IsRange(minValue = 1) Long off, Boolean skipNulls) {
    throw new UnsupportedOperationException();
  }
}
