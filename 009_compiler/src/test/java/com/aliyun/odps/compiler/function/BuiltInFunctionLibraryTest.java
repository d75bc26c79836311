/*
 * Resolves built-in functions as the compiler does and then runs them. Each test collects every
 * public method of a provider class that has the function's name and wraps each one as a scalar
 * function initialized with the test's TestContext. That context's type conversion then picks one
 * overload for the argument types, and the test invokes the chosen target with plain Java values.
 * Aggregation cases load the evaluator classes of an aggregation provider instead. The time zone
 * test changes the JVM-wide default zone and restores it in finally.
 */
package com.aliyun.odps.compiler.function;

import com.aliyun.odps.compiler.function.builtin.odps.BuiltInAggregationFunctions;
import com.aliyun.odps.compiler.function.builtin.odps.BuiltInArithmeticOperators;
import com.aliyun.odps.compiler.function.builtin.odps.BuiltInDateTimeConverters;
import com.aliyun.odps.compiler.function.builtin.odps.IntervalOperators;
import com.aliyun.odps.compiler.function.builtin.odps.OdpsBuiltInAggregationFunctions;
import com.aliyun.odps.compiler.function.builtin.odps.OdpsBuiltInDateTimeFunctions;
import com.aliyun.odps.compiler.function.builtin.odps.OdpsBuiltInFunctions;
import com.aliyun.odps.compiler.type.DecimalType;
import com.aliyun.odps.compiler.type.PrimitiveTypes;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.compiler.util.TypeUtil;

import org.junit.Test;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The built-in library: a call is resolved by name and argument types to one overload, then
 * evaluated by the provider's method.
 */
public class BuiltInFunctionLibraryTest {

  final TestContext ctx = new TestContext();

  /**
   * The overloads of a name, built as the compiler's built-in resolver builds them.
   */
  static List<Function> overloads(Class<?> provider, String name, TestContext ctx) {
    // Matching is by exact name, so every public overload of that name goes in the list, inherited
    // ones included; an unknown name gives an empty list.
    List<Function> result = new ArrayList<>();
    for (Method m : provider.getMethods()) {
      if (m.getName().equals(name)) {
        Function f = new JavaMethodScalarFunction(provider, m, true, true);
        f.initialize(ctx);
        result.add(f);
      }
    }
    return result;
  }

  /**
   * Each type becomes an argument with no constant value; the two false flags are the DISTINCT and
   * star modifiers, as OverloadResolutionTest sets them for COUNT.
   */
  static FunctionArgumentsInfo args(Type... types) {
    List<FunctionArgumentInfo> list = new ArrayList<>();
    for (Type t : types) {
      list.add(new SimpleFunctionArgumentInfo(t));
    }
    return new SimpleFunctionArgumentsInfo(list, false, false);
  }

  ResolvedFunctionSignature resolve(Class<?> provider, String name, Type... types) {
    // Resolution reports failures into this list instead of throwing, so the assertion below shows
    // the collected errors as its message.
    List<FunctionResolveException> errors = new ArrayList<>();
    ResolvedFunctionSignature sig = ctx.getTypeConversion().resolveOverloads(
        overloads(provider, name, ctx), args(types), errors);
    assertTrue(errors.toString(), errors.isEmpty());
    return sig;
  }

  static Object call(ResolvedFunctionSignature sig, Object... values) {
    // The target must be an executable Java function or the cast fails. The whole signature is
    // passed so the method sees the resolved types, such as the decimal type ADD fits its sum to.
    return ((JavaExecutableFunction) sig.getTarget()).invoke(sig, values);
  }

  @Test
  public void resolvesScalarOverloadAndEvaluatesIt() {
    ResolvedFunctionSignature length = resolve(OdpsBuiltInFunctions.class, "LENGTH",
                                               PrimitiveTypes.STRING);
    assertEquals(PrimitiveTypes.BIGINT, length.getReturnType());
    assertEquals(5L, call(length, "h\u00e9llo"));

    ResolvedFunctionSignature log = resolve(OdpsBuiltInFunctions.class, "LOG",
                                            PrimitiveTypes.DOUBLE, PrimitiveTypes.DOUBLE);
    assertEquals(Arrays.asList(PrimitiveTypes.DOUBLE, PrimitiveTypes.DOUBLE),
                 log.getExpectedArgumentTypes());
    assertEquals(3.0, (Double) call(log, 2.0, 8.0), 1e-12);

    DecimalType dec = DecimalType.create(10, 5);
    ResolvedFunctionSignature trunc = resolve(OdpsBuiltInFunctions.class, "TRUNC", dec,
                                              PrimitiveTypes.BIGINT);
    assertEquals(Arrays.asList(dec, PrimitiveTypes.BIGINT), trunc.getExpectedArgumentTypes());
    // BigDecimal.equals compares scale, so the result must be 3.14 at scale 2, not 3.14000.
    assertEquals(new BigDecimal("3.14"), call(trunc, new BigDecimal("3.14159"), 2L));
  }

  @Test
  public void decimalReturnTypesComeFromTheTypeConversion() {
    // ADD over decimals: the return type comes from the method's @TypeResolver and is handed to
    // the method, which fits the sum to it.
    ResolvedFunctionSignature add = resolve(BuiltInArithmeticOperators.class, "ADD",
                                            DecimalType.create(10, 2), DecimalType.create(5, 4));
    // From TestContext.inferAddDecimalType: scale max(2,4)=4, integer digits max(8,1)=8, precision
    // 4+8+1=13. The sum 1.25+2.5=3.75 must then come back at scale 4 as 3.7500.
    assertEquals(DecimalType.create(13, 4), add.getReturnType());
    assertEquals(new BigDecimal("3.7500"),
                 call(add, new BigDecimal("1.25"), new BigDecimal("2.5")));

    // SUM(decimal(10,2)) among the SUM evaluators of the aggregation provider.
    OdpsBuiltInAggregationFunctions provider = new OdpsBuiltInAggregationFunctions();
    provider.initialize(ctx);
    List<Function> sums = new ArrayList<>();
    try {
      for (BuiltInJavaAggregationFunction f
          : BuiltInJavaAggregationFunction.loadFunctions(provider, BuiltInAggregationFunctions.SUM.class)) {
        f.initialize(ctx);
        sums.add(f);
      }
    } catch (ReflectiveOperationException e) {
      // loadFunctions throws checked reflection errors; rethrowing them as AssertionError fails
      // the test with the cause attached.
      throw new AssertionError(e);
    }
    assertEquals(3, sums.size());
    List<FunctionResolveException> errors = new ArrayList<>();
    ResolvedAggregationFunctionSignature sum = (ResolvedAggregationFunctionSignature)
        ctx.getTypeConversion().resolveOverloads(sums, args(DecimalType.create(10, 2)), errors);
    assertTrue(errors.toString(), errors.isEmpty());
    assertEquals("SUM", sum.getTarget().getName());
    // inferSumDecimalReturnType adds 10 to the precision, capped at 38, and keeps the scale, so
    // (10,2) gives (20,2). The partial state is a one-field struct holding the running sum at that
    // type.
    assertEquals(DecimalType.create(20, 2), sum.getReturnType());
    assertEquals(TypeUtil.fromString("STRUCT<sum:DECIMAL(20,2)>"), sum.getPartialType());
  }

  /** CONCAT_WS puts the separator after an empty first value too. */
  @Test
  public void concatWsAfterAnEmptyFirstValue() {
    ResolvedFunctionSignature concatWs = resolve(OdpsBuiltInFunctions.class, "CONCAT_WS",
                                                 PrimitiveTypes.STRING, PrimitiveTypes.STRING,
                                                 PrimitiveTypes.STRING);
    // With separator "," the empty first value still counts as a value, so the result is ",b", not
    // "b".
    assertEquals(",b", call(concatWs, ",", "", "b"));
  }

  /** TRUNC of a double shifts back without a binary rounding error, for both signs of places. */
  @Test
  public void truncOfADouble() {
    ResolvedFunctionSignature trunc = resolve(OdpsBuiltInFunctions.class, "TRUNC",
                                              PrimitiveTypes.DOUBLE, PrimitiveTypes.BIGINT);
    // 100/7 is 14.2857...; cut to one place, it must equal the literal 14.2 exactly, because
    // assertEquals on objects uses Double.equals with no tolerance. In the next line, 123456.7 cut
    // at -5 places leaves 100000.0.
    assertEquals(14.2, call(trunc, 100.0 / 7, 1L));
    assertEquals(100000.0, call(trunc, 123456.7, -5L));
  }

  /** AVG of decimals rounds a quotient that has no end instead of failing. */
  @Test
  public void avgOfDecimals() {
    // The evaluators are inner classes, so each one needs its enclosing provider and AVG
    // instances.
    BuiltInAggregationFunctions.AVG.AvgDecimal avg =
        new OdpsBuiltInAggregationFunctions().new AVG().new AvgDecimal();
    BuiltInAggregationFunctions.AvgBuffer<BigDecimal> buffer =
        new BuiltInAggregationFunctions.AvgBuffer<>();
    buffer.sum = BigDecimal.ZERO;
    for (String v : new String[] {"1", "0", "0"}) {
      avg.iterate(buffer, new BigDecimal(v));
    }
    // The values 1, 0 and 0 average to 1/3, which has no exact decimal form. BigDecimal.divide
    // without a rounding context would throw, so the result is rounded to a fixed number of
    // digits.
    assertEquals(new BigDecimal("0.3333333333333333333333333333333333"), avg.terminate(buffer));
  }

  /** A DATE (held at UTC midnight) keeps its day in a JVM whose zone is west of UTC. */
  @Test
  public void aDateKeepsItsDayInAJvmZoneWestOfUtc() {
    TimeZone jvmZone = TimeZone.getDefault();
    // setDefault affects the whole JVM, so the zone saved above is put back in finally for later
    // tests.
    TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
    try {
      java.sql.Date d = new java.sql.Date(1704844800000L); // 2024-01-10
      ResolvedFunctionSignature toString = resolve(BuiltInDateTimeConverters.class, "TO_STRING",
                                                   PrimitiveTypes.DATE);
      // Formatted in this zone, UTC midnight falls on the previous day; the expected text shows
      // that the day is kept.
      assertEquals("2024-01-10", call(toString, d));
      ResolvedFunctionSignature add = resolve(IntervalOperators.class, "ADD", PrimitiveTypes.DATE,
                                              PrimitiveTypes.BIGINT);
      // The expected value is 86,400,000 ms after the input: one day later and still at UTC
      // midnight.
      assertEquals(1704931200000L, ((java.sql.Date) call(add, d, 1L)).getTime()); // 2024-01-11
    } finally {
      TimeZone.setDefault(jvmZone);
    }
  }

  @Test
  public void dateFunctions() {
    ResolvedFunctionSignature fromUnix = resolve(OdpsBuiltInDateTimeFunctions.class,
                                                 "FROM_UNIXTIME", PrimitiveTypes.BIGINT);
    assertEquals(PrimitiveTypes.DATETIME, fromUnix.getReturnType());
    // FROM_UNIXTIME takes seconds: this is the DATE test's millisecond value divided by 1000.
    java.util.Date d = (java.util.Date) call(fromUnix, 1704844800L); // 2024-01-10T00:00:00Z
    ResolvedFunctionSignature week = resolve(OdpsBuiltInDateTimeFunctions.class, "WEEKOFYEAR",
                                             PrimitiveTypes.DATETIME);
    assertEquals(2L, call(week, d));
  }
}
