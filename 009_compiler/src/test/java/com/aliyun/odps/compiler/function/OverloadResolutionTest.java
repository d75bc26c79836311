package com.aliyun.odps.compiler.function;

import com.aliyun.odps.compiler.function.builtin.odps.BuiltInAggregationFunctions;
import com.aliyun.odps.compiler.function.builtin.odps.BuiltInComparisonOperators;
import com.aliyun.odps.compiler.function.builtin.odps.OdpsBuiltInAggregationFunctions;
import com.aliyun.odps.compiler.function.builtin.odps.OdpsBuiltInDateTimeFunctions;
import com.aliyun.odps.compiler.function.builtin.odps.OdpsBuiltInFunctions;
import com.aliyun.odps.compiler.type.BuiltInArrayTypeDefinition;
import com.aliyun.odps.compiler.type.PrimitiveTypes;
import com.aliyun.odps.compiler.type.Type;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.aliyun.odps.compiler.function.BuiltInFunctionLibraryTest.args;
import static com.aliyun.odps.compiler.function.BuiltInFunctionLibraryTest.overloads;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Rules of overload resolution: implicit conversion, the cheapest match, ambiguity, no match,
 * parameter constraints and call modifiers.
 */
public class OverloadResolutionTest {

  final TestContext ctx = new TestContext();

  /**
   * Replaced on every resolve, so each assertion sees only the errors of the last call.
   */
  List<FunctionResolveException> errors = new ArrayList<>();

  ResolvedFunctionSignature resolve(List<Function> overloads, FunctionArgumentsInfo args) {
    errors = new ArrayList<>();
    return ctx.getTypeConversion().resolveOverloads(overloads, args, errors);
  }

  @Test
  public void implicitConversionPicksTheCheapestOverload() {
    // INT widens to FROM_UNIXTIME's BIGINT parameter.
    ResolvedFunctionSignature sig = resolve(
        overloads(OdpsBuiltInDateTimeFunctions.class, "FROM_UNIXTIME", ctx), args(PrimitiveTypes.INT));
    // INT (rank 2) to BIGINT (rank 3) costs 1 in TestContext.
    assertEquals(Collections.singletonList(PrimitiveTypes.BIGINT), sig.getExpectedArgumentTypes());
    // SQRT(BIGINT): BIGINT -> DECIMAL is cheaper than BIGINT -> DOUBLE, and the decimal takes
    // BIGINT's precision.
    sig = resolve(overloads(OdpsBuiltInFunctions.class, "SQRT", ctx), args(PrimitiveTypes.BIGINT));
    assertTrue(errors.isEmpty());
    // BIGINT (rank 3) to DECIMAL (rank 4) costs 1, and to DOUBLE (rank 5) costs 2. getDecimalType
    // turns BIGINT into DECIMAL(19,0).
    assertEquals("DECIMAL(19,0)", sig.getExpectedArgumentTypes().get(0).toString());
    // A generic parameter binds to the argument type: SIZE(ARRAY<STRING>).
    Type array = BuiltInArrayTypeDefinition.getInstance().instantiate(PrimitiveTypes.STRING);
    sig = resolve(overloads(OdpsBuiltInFunctions.class, "SIZE", ctx), args(array));
    assertEquals(Collections.singletonList(array), sig.getExpectedArgumentTypes());
  }

  @Test
  public void equallyGoodOverloadsAreAmbiguous() {
    // NULL converts to DOUBLE and to DECIMAL at the same cost.
    assertNull(resolve(overloads(OdpsBuiltInFunctions.class, "ACOS", ctx), args(PrimitiveTypes.VOID)));
    assertEquals(1, errors.size());
    // A single ambiguity error that names both tied overloads.
    assertEquals(2, ((AmbiguousOverloadException) errors.get(0)).getCandidates().size());
    // but the overload written for the types wins over the generic one: GT(Double, Double).
    ResolvedFunctionSignature gt = resolve(overloads(BuiltInComparisonOperators.class, "GT", ctx),
                                           args(PrimitiveTypes.DOUBLE, PrimitiveTypes.DOUBLE));
    assertTrue(errors.toString(), errors.isEmpty());
    // The winner is identified by its Java parameter type Double.
    assertEquals(Double.class, ((JavaMethodFunction) gt.getTarget()).getJavaParameterTypes()[0]);
  }

  @Test
  public void noMatch() {
    Type array = BuiltInArrayTypeDefinition.getInstance().instantiate(PrimitiveTypes.BIGINT);
    // An array has no rank and is not VOID, so it converts to no LENGTH parameter.
    assertNull(resolve(overloads(OdpsBuiltInFunctions.class, "LENGTH", ctx), args(array)));
    assertTrue(errors.get(0) instanceof NoApplicableOverloadException);

    List<Function> fromUnix = overloads(OdpsBuiltInDateTimeFunctions.class, "FROM_UNIXTIME", ctx);
    assertNull(resolve(fromUnix, args(PrimitiveTypes.STRING)));
    // STRING has no rank, so it cannot convert, and the error reports BIGINT as the expected type.
    FunctionArgumentTypeException typeError = (FunctionArgumentTypeException) errors.get(0);
    assertEquals(PrimitiveTypes.BIGINT, typeError.getExpectedType());
    // No arguments at all gives an argument-count error instead.
    assertNull(resolve(fromUnix, args()));
    assertTrue(errors.get(0) instanceof FunctionArgumentCountException);
  }

  @Test
  public void constraintsAndModifiers() {
    // ACOS's @IsRange(-1, 1) rejects a constant 2.0.
    FunctionArgumentsInfo two = new SimpleFunctionArgumentsInfo(Collections.singletonList(
        new SimpleFunctionArgumentInfo(PrimitiveTypes.DOUBLE, true, 2.0)), false, false);
    List<Function> acos = overloads(OdpsBuiltInFunctions.class, "ACOS", ctx);
    // Keeps only the DOUBLE overload, so the range constraint, not ambiguity, decides the outcome.
    acos.removeIf(f -> f.getSignature().getParametersInfo().getParameters().get(0).getType()
                       != PrimitiveTypes.DOUBLE);
    // The argument is flagged as a constant 2.0, so the range check can reject it during
    // resolution.
    assertNull(resolve(acos, two));
    assertTrue(errors.get(0) instanceof FunctionArgumentConstraintViolationException);

    // COUNT() resolves to the evaluator that requires the star modifier.
    OdpsBuiltInAggregationFunctions provider = new OdpsBuiltInAggregationFunctions();
    provider.initialize(ctx);
    List<Function> counts = new ArrayList<>();
    try {
      for (BuiltInJavaAggregationFunction f
          : BuiltInJavaAggregationFunction.loadFunctions(provider, BuiltInAggregationFunctions.COUNT.class)) {
        f.initialize(ctx);
        counts.add(f);
      }
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
    // A plain COUNT() without the star modifier: the evaluator that needs it reports the modifier
    // as missing.
    resolve(counts, args());
    assertTrue(errors.toString(), errors.get(0) instanceof MissingModifierException);
    assertEquals(ModifierType.STAR, ((MissingModifierException) errors.get(0)).getModifier());
    // The third flag sets the star modifier; the second is DISTINCT.
    resolve(counts, new SimpleFunctionArgumentsInfo(new ArrayList<>(), false, true));
    assertTrue(errors.toString(), errors.isEmpty());
    // COUNT(col) and COUNT(DISTINCT col): the evaluators whose modifiers the call does not meet
    // drop out, and the one-column evaluator wins over the varargs one at the same cost.
    for (boolean distinct : new boolean[] {false, true}) {
      // Both passes reuse the same evaluators; only the DISTINCT flag differs.
      ResolvedFunctionSignature sig = resolve(counts, new SimpleFunctionArgumentsInfo(
          args(PrimitiveTypes.BIGINT).getArguments(), distinct, false));
      assertTrue(errors.toString(), errors.isEmpty());
      assertEquals(BuiltInAggregationFunctions.COUNT.CountCol.class,
          ((BuiltInJavaAggregationFunction) sig.getTarget()).getEvaluatorClass());
    }
  }
}
