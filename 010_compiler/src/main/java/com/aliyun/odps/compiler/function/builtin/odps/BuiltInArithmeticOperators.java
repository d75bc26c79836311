/*
 * Evaluates SQL arithmetic operators (add, subtract, multiply, divide, mod, pmod, div, unary minus
 * and plus), with one overload per numeric argument type and a null result whenever any argument
 * is null. Byte, short, int and float overloads use plain Java arithmetic, which wraps or rounds
 * without checks. When hiveCompatible is false, the long and double overloads detect overflow, NaN
 * or a zero divisor and either pass a message to handleBadData or throw ArithmeticException.
 * Decimal overloads take the resolved return type as their first argument. That type comes from an
 * inner resolver class working through the shared context, and each decimal result is passed
 * through normalizeDecimal with its precision and scale.
 */
package com.aliyun.odps.compiler.function.builtin.odps;

import com.aliyun.odps.compiler.function.FunctionArgumentsInfo;
import com.aliyun.odps.compiler.function.IsNumber;
import com.aliyun.odps.compiler.function.TypeResolver;
import com.aliyun.odps.compiler.type.DecimalType;
import com.aliyun.odps.compiler.type.Type;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.function.Function;

public class BuiltInArithmeticOperators extends IntervalOperators {
  public static Byte ADD(Byte a, Byte b) {
    // The int sum is narrowed back to a byte, so it wraps: 100 + 100 gives 200, which is stored as
    // -56.
    return a == null || b == null ? null : (byte)(a + b);
  }

  public static Short ADD(Short a, Short b) {
    return a == null || b == null ? null : (short)(a + b);
  }

  public static Integer ADD(Integer a, Integer b) {
    return a == null || b == null ? null : a + b;
  }

  public Long ADD(Long a, Long b) {
    if (a == null || b == null) {
      return null;
    }
    if (!hiveCompatible) {
      // Overflow is tested before adding, because the wrapped long sum cannot be told apart
      // afterwards. For a positive a, the sum passes maxBigint() exactly when b exceeds
      // maxBigint() - a. For a zero or negative a, it falls below minBigint() exactly when b is
      // below minBigint() - a. For example, with an upper bound of 100 and a = 60, maxDiff is 40,
      // so b = 50 is reported.
      long maxDiff = maxBigint() - a;
      long minDiff = minBigint() - a;
      boolean isOverflow =
      a > 0 ? b > maxDiff : b < minDiff;
      if (isOverflow) {
        handleBadData(String.format("ADD func result overflow, two params are %d" +
                                    " and %d", a, b));
      }
    }
    // In Hive-compatible mode, or when handleBadData returns, the sum is computed with ordinary
    // long wraparound.
    return a + b;
  }

  public static Float ADD(Float a, Float b) {
    return a == null || b == null ? null : a + b;
  }

  public Double ADD(Double a, Double b) {
    if (a == null || b == null) {
      return null;
    }
    double result = a + b;
    // Only an infinite sum is reported, and if handleBadData returns, that infinite value is still
    // returned.
    if (!hiveCompatible && Double.isInfinite(result)) {
      handleBadData(String.format("ADD func result overflow, two params are %f" +
         " and %f", a, b));
    }
    return result;
  }

  /**
   * Resolves the return type of the decimal ADD and SUBTRACT overloads from the two argument
   * types. It is an inner class because it reads the enclosing instance's context. Both arguments
   * must have a DecimalType, or the casts throw ClassCastException.
   */
  public class DecimalAddTypeResolver implements Function<FunctionArgumentsInfo, Type> {
    @Override
    public Type apply(FunctionArgumentsInfo argsInfo) {
      DecimalType lhsType =
          (DecimalType) argsInfo.getArguments().get(0).getType();
      DecimalType rhsType =
          (DecimalType) argsInfo.getArguments().get(1).getType();
      return context.getTypeConversion().inferAddDecimalType(lhsType, rhsType);
    }
  }

  /**
   * The exact BigDecimal sum is fitted to the target type only at the normalizeDecimal step, using
   * the precision and scale of the resolved type.
   */
  @TypeResolver(DecimalAddTypeResolver.class)
  public BigDecimal ADD(DecimalType returnType, BigDecimal a, BigDecimal b) {
    if (a == null || b == null) {
      return null;
    }

    return normalizeDecimal(a.add(b), returnType.getPrecision(),
                            returnType.getScale());
  }

  public static Byte SUBTRACT(Byte a, Byte b) {
    return a == null || b == null ? null : (byte)(a - b);
  }

  public static Short SUBTRACT(Short a, Short b) {
    return a == null || b == null ? null : (short)(a - b);
  }

  public static Integer SUBTRACT(Integer a, Integer b) {
    return a == null || b == null ? null : a - b;
  }

  public Long SUBTRACT(Long a, Long b) {
    if (a == null || b == null) {
      return null;
    }
    if (!hiveCompatible) {
      long maxValue = maxBigint();
      long minValue = minBigint();
      boolean isOverflow =
          a > 0 ? -b > maxValue - a : -b < minValue - a;
      if (isOverflow) {
        handleBadData(String.format("SUBTRACT func result overflow, two params are %d" +
                                    " and %d", a, b));
      }
    }
    return a - b;
  }

  public static Float SUBTRACT(Float a, Float b) {
    return a == null || b == null ? null : a - b;
  }

  public Double SUBTRACT(Double a, Double b) {
    if (a == null || b == null) {
      return null;
    }
    double result = a - b;
    if (!hiveCompatible && Double.isInfinite(result)) {
      handleBadData(String.format("SUBTRACT func result overflow, two params are %f" +
                               " and %f", a, b));
    }
    return result;
  }

  /**
   * Subtraction reuses the type inference used for addition.
   */
  @TypeResolver(DecimalAddTypeResolver.class)
  public BigDecimal SUBTRACT(DecimalType returnType, BigDecimal a, BigDecimal b) {
    if (a == null || b == null) {
      return null;
    }

    return normalizeDecimal(a.subtract(b), returnType.getPrecision(),
                            returnType.getScale());
  }

  public static Byte MULTIPLY(Byte a, Byte b) {
    return a == null || b == null ? null : (byte)(a * b);
  }

  public static Short MULTIPLY(Short a, Short b) {
    return a == null || b == null ? null : (short)(a * b);
  }

  public static Integer MULTIPLY(Integer a, Integer b) {
    return a == null || b == null ? null : a * b;
  }

  public Long MULTIPLY(Long a, Long b) {
    if (a == null || b == null) {
      return null;
    }
    // Zero is returned early so that the divisions by a below never divide by zero.
    if (a == 0 || b == 0) {
      return 0L;
    }
    if (!hiveCompatible) {
      // Overflow is tested by dividing the bounds by a instead of multiplying. With equal signs,
      // the product is too large when b passes maxBigint() / a; with opposite signs, it is too
      // small when b passes minBigint() / a. Dividing by a negative a flips each comparison. For
      // example, with an upper bound of 100, a = -10 and b = -11, maxQuot is -10 and -11 < -10, so
      // the product 110 is reported.
      long maxQuot = maxBigint() / a;
      long minQuot = minBigint() / a;
      boolean asign = a > 0;
      boolean bsign = b > 0;
      boolean isOverflow = false;
      if (asign == bsign) {
        isOverflow = asign ? b > maxQuot : b < maxQuot;
      } else {
        isOverflow = asign ? b < minQuot : b > minQuot;
      }
      if (isOverflow) {
        handleBadData(String.format("MULTIPLY func result overflow, two params are %d" +
                                    " and %d", a, b));
      }
    }
    return a * b;
  }

  public static Float MULTIPLY(Float a, Float b) {
    return a == null || b == null ? null : a * b;
  }

  public Double MULTIPLY(Double a, Double b) {
    if (a == null || b == null) {
      return null;
    }
    double result = a * b;
    if (!hiveCompatible && Double.isInfinite(result)) {
      handleBadData(String.format("MULTIPLY func result overflow, two params are %f" +
         " and %f", a, b));
      // Unlike ADD and SUBTRACT, an infinite product yields null if handleBadData returns.
      return null;
    }
    return result;
  }

  public class DecimalMultiplyTypeResolver implements Function<FunctionArgumentsInfo, Type> {
    @Override
    public Type apply(FunctionArgumentsInfo argTypes) {
      DecimalType lhsType =
          (DecimalType) argTypes.getArguments().get(0).getType();
      DecimalType rhsType =
          (DecimalType) argTypes.getArguments().get(1).getType();
      return context.getTypeConversion().inferMultiplyDecimalType(lhsType, rhsType);
    }
  }

  @TypeResolver(DecimalMultiplyTypeResolver.class)
  public BigDecimal MULTIPLY(DecimalType returnType, BigDecimal a, BigDecimal b) {
    if (a == null || b == null) {
      return null;
    }

    return normalizeDecimal(a.multiply(b), returnType.getPrecision(),
                            returnType.getScale());
  }

  public Double DIVIDE(Double a, Double b) {
    if (a == null || b == null) {
      return null;
    }
    double result = a / b;
    // Outside Hive-compatible mode, bad results throw directly instead of going through
    // handleBadData: 1.0 / 0.0 is infinite and 0.0 / 0.0 is NaN. In Hive-compatible mode, both
    // values are returned as they are.
    if (!hiveCompatible) {
      if (Double.isInfinite(result)) {
        throw new ArithmeticException(String.format(
              "DIVIDE func result overflow, two params are %f" +
                " and %f", a, b));
      }
      if (Double.isNaN(result)) {
        throw new ArithmeticException(String.format(
              "DIVIDE func result NaN, two params are %f" +
                " and %f", a, b));
      }
    }
    return result;
  }

  /**
   * Resolves the decimal DIVIDE return type through inferDivideDecimalType. Like the other
   * resolvers, it reads the enclosing instance's context and casts both arguments to DecimalType.
   */
  public class DecimalDivideTypeResolver implements Function<FunctionArgumentsInfo, Type> {
    @Override
    public Type apply(FunctionArgumentsInfo argsInfo) {
      DecimalType lhsType =
          (DecimalType) argsInfo.getArguments().get(0).getType();
      DecimalType rhsType =
          (DecimalType) argsInfo.getArguments().get(1).getType();
      return context.getTypeConversion().inferDivideDecimalType(lhsType, rhsType);
    }
  }

  @TypeResolver(DecimalDivideTypeResolver.class)
  public BigDecimal DIVIDE(DecimalType returnType, BigDecimal a, BigDecimal b) {
    if (a == null || b == null) {
      return null;
    }

    // The quotient is first rounded half up to the target scale, because an exact BigDecimal
    // division would throw for non-terminating results such as 1 / 3. With a scale of 4, that
    // quotient is 0.3333. A zero divisor makes BigDecimal.divide throw ArithmeticException.
    return normalizeDecimal(
        a.divide(b, returnType.getScale(), RoundingMode.HALF_UP),
        returnType.getPrecision(), returnType.getScale());
  }

  public static Byte NEG(Byte a) {
    if (a == null) {
      return null;
    }
    // Negation is narrowed back to a byte, so -(-128) wraps to -128.
    return (byte)(-a);
  }

  public static Short NEG(Short a) {
    if (a == null) {
      return null;
    }
    return (short)(-a);
  }

  public static Integer NEG(Integer a) {
    if (a == null) {
      return null;
    }
    return -a;
  }

  public static Long NEG(Long a) {
    if (a == null) {
      return null;
    }
    // No overflow check is made here, unlike ADD and SUBTRACT, so negating the smallest long
    // returns it unchanged.
    return -a;
  }

  public static Float NEG(Float a) {
    if (a == null) {
      return null;
    }
    return -a;
  }

  public static Double NEG(Double a) {
    if (a == null) {
      return null;
    }
    return -a;
  }

  /**
   * The return type comes from the resolver named in the annotation, and negate keeps the
   * argument's scale.
   */
  @TypeResolver(DecimalUtil.PassThoughArgumentTypeResolver.class)
  public static BigDecimal NEG(BigDecimal a) {
    if (a == null) {
      return null;
    }

    return a.negate();
  }

  /**
   * Accepts an argument of type Void, whose only value is null, and always returns null.
   */
  public static Void NEG(Void a) {
    return null;
  }

  public static Byte MOD(Byte a, Byte b) {
    // Java's % keeps the sign of the dividend, so -7 % 3 is -1. With no check here, a zero divisor
    // throws ArithmeticException.
    return a == null || b == null ? null : (byte)(a % b);
  }

  public static Short MOD(Short a, Short b) {
    return a == null || b == null ? null : (short)(a % b);
  }

  public static Integer MOD(Integer a, Integer b) {
    return a == null || b == null ? null : a % b;
  }

  public Long MOD(Long a, Long b) {
    if (a == null || b == null) {
      return null;
    }
    // Outside Hive-compatible mode, a zero divisor is reported and yields null. In Hive-compatible
    // mode, a % 0 throws ArithmeticException.
    if (!hiveCompatible && b == 0) {
      handleBadData(String.format("MOD func result overflow, two params are %d and %d", a, b));
      return null;
    }
    return a % b;
  }

  public static Float MOD(Float a, Float b) {
    return a == null || b == null ? null : a % b;
  }

  public Double MOD(Double a, Double b) {
    if (a == null || b == null) {
      return null;
    }
    // The quotient is used only to screen the operands. 5.0 / 0.0 or an infinite dividend gives
    // infinity, and 0.0 / 0.0 or any NaN operand gives NaN; each case yields null. Unlike the
    // other double overloads, this check runs whatever the value of hiveCompatible.
    double dividResult = a/b;
    if (Double.isInfinite(dividResult)) {
      handleBadData(String.format(
          "MOD func result overflow, two params are %f" +
              " and %f", a, b));
      return null;
    }
    if (Double.isNaN(dividResult)) {
      handleBadData(String.format(
          "MOD func result NaN, two params are %f" +
              " and %f", a, b));
      return null;
    }
    return a % b;
  }

  public class DecimalModTypeResolver implements Function<FunctionArgumentsInfo, Type> {
    @Override
    public Type apply(FunctionArgumentsInfo argsInfo) {
      DecimalType lhsType =
          (DecimalType) argsInfo.getArguments().get(0).getType();
      DecimalType rhsType =
          (DecimalType) argsInfo.getArguments().get(1).getType();
      return context.getTypeConversion().inferModDecimalType(lhsType, rhsType);
    }
  }

  @TypeResolver(DecimalModTypeResolver.class)
  public BigDecimal MOD(DecimalType returnType, BigDecimal a, BigDecimal b) {
    if (a == null || b == null) {
      return null;
    }

    // BigDecimal.remainder keeps the dividend's sign, as Java's % does, and throws
    // ArithmeticException for a zero divisor.
    return normalizeDecimal(a.remainder(b), returnType.getPrecision(),
                            returnType.getScale());
  }

  public Long PMOD(Long a, Long b) {
    if (a == null || b == null) {
      return null;
    }
    if (!hiveCompatible && b == 0) {
      handleBadData(String.format("PMOD func result NaN, two params are %d and %d", a, b));
      return null;
    }
    // Adding b to the first remainder and taking the remainder again gives the result the
    // divisor's sign. For a = -7 and b = 3 the steps are -1, 2, 2; for a = 7 and b = -3 they are
    // 1, -2, -2.
    return ((a % b) + b) % b;
  }

  public Double PMOD(Double a, Double b) {
    if (a == null || b == null) {
      return null;
    }
    // This is the same two-step remainder as the long overload. A zero divisor gives NaN, which
    // outside Hive-compatible mode is reported and yields null.
    double result = ((a % b) + b) % b;
    if (!hiveCompatible && Double.isInfinite(result)) {
      handleBadData(String.format("MOD func result overflow, two params are %f" +
          " and %f", a, b));
      return null;
    }
    if (!hiveCompatible && Double.isNaN(result)) {
      handleBadData(String.format("MOD func result NaN, two params are %f" +
          " and %f", a, b));
      return null;
    }
    return result;
  }

  @TypeResolver(DecimalModTypeResolver.class)
  public BigDecimal PMOD(DecimalType returnType, BigDecimal a, BigDecimal b) {
    if (a == null || b == null) {
      return null;
    }

    // Uses the same remainder, add, remainder sequence as the long PMOD, so -7 and 3 give 2. A
    // zero divisor throws from remainder.
    return normalizeDecimal(a.remainder(b).add(b).remainder(b), returnType.getPrecision(),
                            returnType.getScale());
  }

  public Long DIV(Long a, Long b) {
    if (a == null || b == null) {
      return null;
    }
    if (!hiveCompatible && b == 0) {
      // Outside Hive-compatible mode, a zero divisor throws with this message. In Hive-compatible
      // mode, a / 0 throws Java's own ArithmeticException.
      throw new ArithmeticException(String.format("ODPS-0121145:Data overflow - Div func result is nan, two params are %d and %d", a, b));
    }
    // Long division truncates toward zero, so -7 DIV 2 is -3.
    return  a / b;
  }

  public static <@IsNumber T extends Number> T PLUS(T a) {
    return a;
  }

  public static Void PLUS(Void a) {
    return null;
  }
}
