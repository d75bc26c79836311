/*
 * Supplies the context the function tests run in: one Conversion, a Properties object, a log list
 * and UTC as the project zone. Conversion prices each implicit conversion in cost(), and
 * canAssignTo, getConverter and getTargetType all follow from that price. The base class's
 * overload resolution compares those prices to pick the cheapest match. The constructor binds the
 * conversion to this context, and the Java language extension to the conversion, before any call
 * is resolved.
 */
package com.aliyun.odps.compiler.function;

import com.aliyun.odps.compiler.log.LogItem;
import com.aliyun.odps.compiler.log.LogItemGroup;
import com.aliyun.odps.compiler.log.Logger;
import com.aliyun.odps.compiler.meta.Odps;
import com.aliyun.odps.compiler.type.AbstractTypeConversion;
import com.aliyun.odps.compiler.type.DecimalType;
import com.aliyun.odps.compiler.type.FloatingPointType;
import com.aliyun.odps.compiler.type.IntegerType;
import com.aliyun.odps.compiler.type.JavaLanguageExtension;
import com.aliyun.odps.compiler.type.LanguageExtension;
import com.aliyun.odps.compiler.type.PrimitiveTypes;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.compiler.type.TypeConverter;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

/**
 * Test context: a small type conversion (numbers widen TINYINT < SMALLINT < INT < BIGINT <
 * DECIMAL < DOUBLE, one step costing 1; NULL converts to anything at cost 1; anything to ANY at
 * cost 10) in place of the compiler's dialect conversions, which live in the front end.
 */
public class TestContext implements FunctionExecutionContext {

  /**
   * Every logger handed out appends here, so tests can read what was logged, such as the sandbox's
   * command at index 0.
   */
  public final List<LogItem> logged = new ArrayList<>();
  private final Properties properties = new Properties();
  private final Conversion conversion = new Conversion();

  public TestContext() {
    conversion.initialize(this);
  }

  static final List<Type> NUMERIC = Arrays.asList(IntegerType.TINYINT, IntegerType.SMALLINT,
      IntegerType.INT, IntegerType.BIGINT, DecimalType.DECIMAL_UNKNOWN_PRECISION_SCALE,
      FloatingPointType.DOUBLE);

  static int rank(Type t) {
    // Any decimal ranks as the placeholder, 4, whatever its precision; a non-numeric type is
    // absent from the list and ranks -1.
    return NUMERIC.indexOf(t instanceof DecimalType ? DecimalType.DECIMAL_UNKNOWN_PRECISION_SCALE : t);
  }

  public static class Conversion extends AbstractTypeConversion {
    private final JavaLanguageExtension java = new JavaLanguageExtension();

    Conversion() {
      java.setTypeConversion(this);
    }

    @Override
    public ResolvedFunctionSignature resolveOperator(com.aliyun.odps.compiler.operator.OperatorType op, Type... types) {
      return null;
    }

    @Override
    public Type getArithmeticExpressionTargetType(Type t, com.aliyun.odps.compiler.operator.OperatorType op) {
      return null;
    }

    @Override
    public Type getArithmeticExpressionTargetType(Type a, Type b, com.aliyun.odps.compiler.operator.OperatorType op) {
      return null;
    }

    /**
     * The checks run in this order, so an equal pair costs 0 even for ANY, and NULL (VOID) costs 1
     * even to ANY. Otherwise the cost is the rank distance, at least 1: INT to BIGINT costs 1,
     * BIGINT to DECIMAL 1 and BIGINT to DOUBLE 2. That is why SQRT(BIGINT) resolves to the decimal
     * overload. Two different decimals share rank 4 and cost 1; narrowing or non-numeric pairs
     * give -1, meaning not assignable.
     */
    int cost(Type from, Type to) {
      if (equalsTo(from, to)) {
        return 0;
      }
      if (from == PrimitiveTypes.VOID) {
        return 1;
      }
      if (to == PrimitiveTypes.ANY) {
        return 10;
      }
      int f = rank(from);
      int t = rank(to);
      return f >= 0 && t >= 0 && f <= t ? Math.max(t - f, 1) : -1;
    }

    @Override
    protected Map<ModifierType, RequirementLevel> getExpectedModifiers(ResolvedFunctionSignature s) {
      // The requirements come from the target's declared parameters; the base resolution checks
      // the call's DISTINCT and star flags against them.
      return s.getTarget().getSignature().getParametersInfo().getModifierRequirements();
    }

    @Override
    public boolean equalsTo(Type from, Type to) {
      // This is structural equality: DECIMAL(10,2) and DECIMAL(5,4) differ, so moving between them
      // costs 1.
      return from.equals(to);
    }

    @Override
    public boolean canAssignTo(Type from, Type to) {
      return cost(from, to) >= 0;
    }

    @Override
    public TypeConverter getConverter(Type from, Type to) {
      // A cost of -1 yields no converter. Otherwise the converter reports that cost and no data
      // loss, and convert returns its input as is, so tests pass values already of the parameter's
      // Java type.
      final int cost = cost(from, to);
      return cost < 0 ? null : new TypeConverter<Object, Object>() {
        public Type getFrom() {
          return from;
        }

        public Type getTo() {
          return to;
        }

        public int getCost() {
          return cost;
        }

        public boolean hasDataLoss() {
          return false;
        }

        public Object convert(Object o) {
          return o;
        }
      };
    }

    @Override
    public Type getTargetType(Type a, Type b) {
      // This prefers b: (INT, BIGINT) and (BIGINT, INT) both give BIGINT. A pair with no
      // assignment either way, such as STRING and INT, gives null.
      return canAssignTo(a, b) ? b : canAssignTo(b, a) ? a : null;
    }

    @Override
    public ResolvedFunctionSignature resolveOverloads(List<? extends Function> overloads,
        FunctionArgumentsInfo args, List<FunctionResolveException> exceptions) {
      return resolveOverloads(overloads, args, false, exceptions);
    }

    @Override
    public DecimalType getDecimalType(Type t) {
      // An integer keeps its precision at scale 0, so BIGINT becomes DECIMAL(19,0); any other type
      // gets DECIMAL(38,18).
      return t instanceof IntegerType ? DecimalType.create(((IntegerType) t).getPrecision(), 0)
                                      : getDefaultDecimalType();
    }

    @Override
    public DecimalType getDefaultDecimalType() {
      return DecimalType.create(38, 18);
    }

    @Override
    public DecimalType inferAddDecimalType(DecimalType a, DecimalType b) {
      // Keeps the larger scale and the larger count of integer digits, plus one digit for a carry,
      // capped at 38: (10,2)+(5,4) gives (13,4).
      int scale = Math.max(a.getScale(), b.getScale());
      int ints = Math.max(a.getPrecision() - a.getScale(), b.getPrecision() - b.getScale());
      return DecimalType.create(Math.min(38, scale + ints + 1), scale);
    }

    @Override
    public DecimalType inferSumDecimalReturnType(DecimalType t) {
      // (10,2) becomes (20,2); (30,2) is capped at (38,2).
      return DecimalType.create(Math.min(38, t.getPrecision() + 10), t.getScale());
    }

    @Override
    public <T, R> LanguageExtension<T, R> getLanguageExtension(Language<T, R> lang) {
      return lang == Language.JAVA ? (LanguageExtension) java : null;
    }

    // not used by these tests
    public boolean isEnabled(Type t) { return true; }
    public boolean isNumeric(Type t) { return t.isNumeric(); }
    public boolean isExactNumeric(Type t) { return t instanceof IntegerType || t instanceof DecimalType; }
    public boolean isComparable(Type t) { return t.isComparable(); }
    public boolean isEqualityComparable(Type t) { return t.isEqualityComparable(); }
    public boolean canInsertTo(Type f, Type t) { return canAssignTo(f, t); }
    public Type getComparisonTargetType(Type a, Type b) { return getTargetType(a, b); }
    public Type getUnionTargetType(Type a, Type b) { return getTargetType(a, b); }
    public DecimalType getDefaultDeclaredDecimalType() { return DecimalType.create(10, 0); }
    public DecimalType inferMultiplyDecimalType(DecimalType a, DecimalType b) { return null; }
    public DecimalType inferDivideDecimalType(DecimalType a, DecimalType b) { return null; }
    public DecimalType inferModDecimalType(DecimalType a, DecimalType b) { return null; }
    public DecimalType inferAvgDecimalReturnType(DecimalType t) { return null; }
    public DecimalType inferAvgDecimalSumType(DecimalType t) { return null; }
    public DecimalType inferMedianDecimalReturnType(DecimalType t) { return null; }
    public int getMaxDecimalPrecision() { return 38; }
    public int getMaxDecimalScale() { return 38; }
    public int getMinDecimalScale() { return 0; }
    public int getDefaultDecimalScale() { return 18; }
  }

  @Override
  public Conversion getTypeConversion() {
    // Returns the same instance on every call, so all functions initialized with this context
    // resolve against one conversion.
    return conversion;
  }

  @Override
  public Odps getOdps() {
    return null;
  }

  @Override
  public Properties getProperties() {
    return properties;
  }

  @Override
  public Logger getLogger() {
    // A new Logger is made on each call, but all of them write to logged; a group's items keep
    // their array order.
    return new Logger() {
      public void log(LogItem item) {
        logged.add(item);
      }

      public void log(LogItemGroup group) {
        logged.addAll(Arrays.asList(group.getItems()));
      }
    };
  }

  public boolean isHiveCompatible() {
    return false;
  }

  public boolean usingLegacyTypes() {
    return false;
  }

  public boolean usingLegacyDecimal() {
    return false;
  }

  public Timestamp getQueryTimestamp() {
    return null;
  }

  public TimeZone getProjectTimeZone() {
    // Fixed at UTC, so it is unaffected by the JVM default zone that the DATE test changes.
    return TimeZone.getTimeZone("UTC");
  }
}
