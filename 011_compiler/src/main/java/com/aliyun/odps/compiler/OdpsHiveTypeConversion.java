/*
 * Adapts the Hive type rules to ODPS: extra implicit conversions in legacy mode, a default integer
 * type and an enabled type set chosen per mode, and a converter wrapper that returns null instead
 * of failing on bad or overflowing values unless strict mode is set. initialize must run first,
 * because it reads the settings every other method depends on. The base class builds the
 * converters and hands each one to getConverter, which wraps it. Comparison, union, arithmetic and
 * common-type rules override the base only for ODPS-specific cases and defer to it otherwise.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.function.FunctionExecutionContext;
import com.aliyun.odps.compiler.function.FunctionSignature;
import com.aliyun.odps.compiler.function.ModifierType;
import com.aliyun.odps.compiler.function.RequirementLevel;
import com.aliyun.odps.compiler.function.ResolvedFunctionSignature;
import com.aliyun.odps.compiler.operator.OperatorType;
import com.aliyun.odps.compiler.type.AbstractPrimitiveType;
import com.aliyun.odps.compiler.type.AbstractStringType;
import com.aliyun.odps.compiler.type.BuiltInArrayTypeDefinition;
import com.aliyun.odps.compiler.type.BuiltInMapTypeDefinition;
import com.aliyun.odps.compiler.type.DecimalType;
import com.aliyun.odps.compiler.type.ErrorType;
import com.aliyun.odps.compiler.type.InstantiatedGenericType;
import com.aliyun.odps.compiler.type.IntegerType;
import com.aliyun.odps.compiler.type.PrimitiveTypes;
import com.aliyun.odps.compiler.type.TemporalType;
import com.aliyun.odps.compiler.type.TupleType;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.compiler.type.TypeConverter;

import java.util.Map;

public class OdpsHiveTypeConversion extends HiveTypeConversion
{
  /**
   * LEGACY allows only the older ODPS types, STANDARD allows every type, and ALL is forced by Hive
   * compatibility regardless of the legacy setting.
   */
  public static enum TypesMode {
    LEGACY, STANDARD, ALL
  }

  private boolean isStrict;
  private IntegerType defaultIntType;
  private boolean useLegacyTypes;
  private TypesMode enabledTypesMode;

  @Override
  public void initialize(FunctionExecutionContext ctx) {
    super.initialize(ctx);
    // The property is strict only when it reads "true" in any letter case; a missing property
    // leaves strict mode off.
    isStrict = Boolean.parseBoolean(context.getProperties().getProperty("odps.sql.udf.strict.mode"));
    useLegacyTypes = ctx.usingLegacyTypes();

    if (useLegacyTypes) {
      defaultIntType = PrimitiveTypes.BIGINT;
      enabledTypesMode = TypesMode.LEGACY;
    } else {
      defaultIntType = PrimitiveTypes.INT;
      enabledTypesMode = TypesMode.STANDARD;
    }
    if (ctx.isHiveCompatible()) {
      enabledTypesMode = TypesMode.ALL;
    }
  }

  @Override
  public boolean canAssignTo(Type from, Type to)
  {
    // Legacy mode adds the narrowing conversions listed in odpsOddCanAssignTo on top of the Hive
    // rules.
    if (useLegacyTypes && odpsOddCanAssignTo(from, to)) return true;
    return super.canAssignTo(from, to);
  }

  @Override
  public boolean canInsertTo(Type from, Type to) {
    return canAssignTo(from, to);
  }

  class OdpsTypeConverter implements TypeConverter
  {
    final TypeConverter converter;

    OdpsTypeConverter(TypeConverter converter)
    {
      this.converter = converter;
    }

    @Override
    public Type getFrom() {
      return converter.getFrom();
    }

    @Override
    public Type getTo() {
      return converter.getTo();
    }

    @Override
    public  int getCost() {
      // The extra ODPS conversions cost 2 in any mode, whatever the wrapped converter reports.
      if (odpsOddCanAssignTo(converter.getFrom(), converter.getTo())) {
        return 2;
      } else {
        return converter.getCost();
      }
    }

    @Override
    public boolean hasDataLoss() {
      return converter.hasDataLoss();
    }

    @Override
    public Object convert(Object src) {

      // When conversion throws and strict mode is off, a string-to-bigint cast keeps its leading
      // digits, a cast to a non-decimal numeric or temporal type yields null, and any other cast
      // rethrows.
      Object result = null;
      try {
        result = converter.convert(src);
      } catch (RuntimeException nfe) {
        if (!isStrict) {
          Type from = converter.getFrom();
          Type to = converter.getTo();

          if(from == PrimitiveTypes.STRING && to == PrimitiveTypes.BIGINT) {
            return tryRecognizeDigits(src.toString(), nfe);
          } else if ((to.isNumeric() && !(to instanceof DecimalType)) || isTemporalCategory(to)) {
            return null;
          }
        }
        throw nfe;
      }
      // Null input results pass through untouched, before the casts below that would fail on null.
      if (result == null) return null;

      Type to = converter.getTo();
      if (to == PrimitiveTypes.DOUBLE)
      {
        // Infinity counts as overflow, which throws in strict mode and yields null otherwise; a
        // result of exactly -Double.MAX_VALUE yields null in both modes.
        if (((Double)result).isInfinite())
        {
          if (isStrict) {
            throw new ArithmeticException("data overflow");
          }
          return null;
        } else if (((Double) result).doubleValue() == -Double.MAX_VALUE) {
          return null;
        }
      }
      else if (to == PrimitiveTypes.FLOAT)
      {
        if (((Float)result).isInfinite())
        {
          if (isStrict) {
            throw new ArithmeticException("data overflow");
          }

          return null;
        }
      }
      else if (to == PrimitiveTypes.BIGINT)
      {
        // A result equal to Long.MIN_VALUE is handled as overflow, the same way as an infinite
        // double.
        if (((Long) result).longValue() == Long.MIN_VALUE) {
          if (isStrict) {
            throw new ArithmeticException("data overflow");
          }

          return null;
        }
      }

      return result;
    }

    /**
     * Reads an optional leading sign and then digits up to the first other character. For example,
     * " 12ab" becomes 12 and "-7.5" becomes -7, while "" or a lone "+" gives null.
     */
    private Long tryRecognizeDigits(String src, RuntimeException nfe) {
      src = src.trim();

      if (src.length() == 0 || src.length() == 1 && (src.charAt(0) == '-' || src.charAt(0) == '+')) {
        return null;
      }

      StringBuilder sb  = new StringBuilder(src.length());
      for (int i = 0; i < src.length(); ++i) {
        char c = src.charAt(i);
        if (i == 0 && (c == '-' || c == '+')) {
          sb.append(c);
          continue;
        }
        if (c >= '0' && c <= '9') {
          sb.append(c);
        } else {
          break;
        }
      }

      try {
        return Long.parseLong(sb.toString());
      } catch (NumberFormatException ex) {
        // No digits to read, such as "abc" or "+" followed by letters, or a value past the long
        // range, fails the conversion, as the cast at run time does: a fold leaves it to the run.
        throw nfe;
      }
    }
  }

  @Override
  TypeConverter getConverter(TypeConverter c)
  {
    // Every converter the base class builds is wrapped here, so the ODPS cost and null-on-failure
    // rules apply to all of them.
    return new OdpsTypeConverter(c);
  }

  static boolean odpsOddCanAssignTo(Type from, Type to)
  {
    // Only these five pairs are added: string to datetime or bigint, double to bigint, and decimal
    // to double or bigint.
    if (from == PrimitiveTypes.STRING)
    {
      if (to == PrimitiveTypes.DATETIME || to == PrimitiveTypes.BIGINT)
      {
        return true;
      }
    }
    else if (from == PrimitiveTypes.DOUBLE)
    {
      if (to == PrimitiveTypes.BIGINT)
      {
        return true;
      }
    }
    else if (from instanceof DecimalType)
    {
      if (to == PrimitiveTypes.DOUBLE || to == PrimitiveTypes.BIGINT)
      {
        return true;
      }
    }

    return false;
  }

  @Override
  public Type getTargetType(Type a, Type b)
  {
    Type targetType = super.getTargetType(a, b);
    if (targetType == null)
    {
      // -1 marks a direction that is not allowed. If only one direction works, the type it
      // converts to wins. If both work, the cheaper direction's target wins, with ties going to b;
      // for example, a-to-b cost 2 and b-to-a cost 1 give a.
      int a2bCost = canAssignTo(a, b) ? getConversionCost(a, b) : -1;
      int b2aCost = canAssignTo(b, a) ? getConversionCost(b, a) : -1;

      if (a2bCost == -1)
      {
        if (b2aCost == -1)
        {
          return null;
        }
        targetType = a;
      }
      else
      {
        targetType = (b2aCost == -1) ? b : (a2bCost > b2aCost ? a : b);
      }
    }

    return targetType;
  }

  @Override
  public Type getArithmeticExpressionTargetType(Type operandType, OperatorType opType)
  {
    if (operandType == PrimitiveTypes.VOID)
    {
      switch(opType)
      {
        // Negating a bare null gets type BIGINT, so a value like -NULL still has a concrete type.
        case NEG:
          return PrimitiveTypes.BIGINT;
        default:
          break;
      }
    }

    return super.getArithmeticExpressionTargetType(operandType, opType);
  }

  @Override
  public Type getArithmeticExpressionTargetType(Type lhsType, Type rhsType, OperatorType opType)
  {
    if (lhsType == PrimitiveTypes.VOID && rhsType == PrimitiveTypes.VOID)
    {
      switch(opType)
      {
        case BITAND:
        case BITOR:
        case BITXOR:
          return PrimitiveTypes.BIGINT;
        default:
          break;
      }
    }

    return super.getArithmeticExpressionTargetType(lhsType, rhsType, opType);
  }

  @Override
  public Type getComparisonTargetType(Type a, Type b)
  {
    // Identical types compare as they are, and a null side takes the other side's type. A temporal
    // type compares with a string as the temporal type but with no other category. Any
    // non-primitive pair has no comparison type.
    if (equalsTo(a, b)) return a;

    if (a.isPrimitive() && b.isPrimitive())
    {
      if (a == PrimitiveTypes.VOID) return b;
      if (b == PrimitiveTypes.VOID) return a;

      AbstractPrimitiveType pa = (AbstractPrimitiveType) a;
      AbstractPrimitiveType pb = (AbstractPrimitiveType) b;

      Class categoryClassA = pa.getCategoryClass();
      Class categoryClassB = pb.getCategoryClass();

      if (categoryClassA == TemporalType.class || categoryClassB == TemporalType.class)
      {
        if (categoryClassA == AbstractStringType.class || categoryClassB == AbstractStringType.class) {
          return categoryClassA == TemporalType.class ? a : b;
        }
        return null;
      }

      return super.getComparisonTargetType(a, b);
    }
    return null;
  }

  @Override
  public Type getUnionTargetType(Type lhsType, Type rhsType)
  {
    if (lhsType.equals(rhsType)) return lhsType;

    // A string side unions only with another string or a null; a string with a number, for
    // instance, has no union type.
    if (lhsType instanceof AbstractStringType && (rhsType != PrimitiveTypes.VOID &&
        !(rhsType instanceof AbstractStringType)) ||
        (rhsType instanceof AbstractStringType && (lhsType != PrimitiveTypes.VOID &&
         !(lhsType instanceof AbstractStringType))))
    {
      return null;
    }
    return super.getUnionTargetType(lhsType, rhsType);
  }

  @Override
  protected AbstractPrimitiveType getNonExactArithmeticExpressionTargetType(AbstractPrimitiveType lhsType,
                                                                            AbstractPrimitiveType rhsType)
  {
    // Arithmetic with a string operand gives the common type of the decimal side and the default
    // decimal when either side is decimal, and DOUBLE otherwise; for example, string plus int is
    // DOUBLE.
    if (lhsType instanceof AbstractStringType || rhsType instanceof AbstractStringType)
    {
      if (lhsType instanceof DecimalType)
      {
        return getCommonNumericType(lhsType, getDefaultDecimalType());
      }

      if (rhsType instanceof DecimalType)
      {
        return getCommonNumericType(getDefaultDecimalType(), rhsType);
      }

      return PrimitiveTypes.DOUBLE;
    }

    return getCommonNumericType(lhsType, rhsType);
  }

  @Override
  protected IntegerType getDefaultIntegerType() {
    // BIGINT in legacy mode and INT otherwise, as set in initialize.
    return defaultIntType;
  }

  @Override
  public DecimalType getDefaultDeclaredDecimalType()
  {
    return getDefaultDecimalType();
  }

  @Override
  public int getMaxDecimalScale() {
    // Legacy mode caps decimal scale at the scale of the legacy decimal type.
    return useLegacyTypes ? DecimalType.DECIMAL_LEGACY.getScale() :
        super.getMaxDecimalScale();
  }

  public static boolean isEnabled(Type type, TypesMode enabledTypesMode) {
    switch (enabledTypesMode) {
      case ALL:
      case STANDARD:
        return true;
      case LEGACY:
        // Legacy mode enables only these nine types; every other primitive, such as INT or FLOAT,
        // is rejected.
        return type == PrimitiveTypes.BIGINT || type == PrimitiveTypes.DOUBLE ||
               type instanceof DecimalType || type == PrimitiveTypes.STRING ||
               type == PrimitiveTypes.BOOLEAN || type == PrimitiveTypes.DATETIME ||
               type == PrimitiveTypes.ANY || type == PrimitiveTypes.BINARY ||
               type == PrimitiveTypes.VOID;
      default:
        assert false;
    }
    return false;
  }

  @Override
  public boolean isEnabled(Type type) {
    // The error type passes so a type error is not reported twice. An array is checked through its
    // element type, a map through its key and value types, and a tuple through every field; any
    // other generic or unknown type is rejected.
    if (type == ErrorType.Err) return true;
    if (type.isPrimitive()) return isEnabled(type, enabledTypesMode);
    if (type.isTypeParameter() || type.isUdtType()) return true;
    if (type instanceof InstantiatedGenericType) {
      InstantiatedGenericType genericType = (InstantiatedGenericType) type;
      if (genericType.getGenericTypeDefinition() instanceof BuiltInArrayTypeDefinition) {
        assert genericType.getTypeArguments().size() == 1;
        Type elementType = type.getTypeArguments().get(0);
        return isEnabled(elementType);
      }
      else if (genericType.getGenericTypeDefinition() instanceof BuiltInMapTypeDefinition) {
        Type keyType = genericType.getTypeArguments().get(0);
        Type valueType = genericType.getTypeArguments().get(1);
        return isEnabled(keyType) && isEnabled(valueType);
      }
    } else if (type instanceof TupleType) {
      for (Type fieldType : ((TupleType) type).getFieldTypes()) {
        if (!isEnabled(fieldType)) return false;
      }
      return true;
    }
    return false;
  }

  @Override
  protected Map<ModifierType, RequirementLevel> getExpectedModifiers(ResolvedFunctionSignature signature)
  {
    FunctionSignature sig = signature.getTarget().getSignature();
    // Gives null when the target function has no signature or no parameter info, so there are no
    // modifier requirements to check.
    return sig != null && sig.getParametersInfo() != null ? sig.getParametersInfo().getModifierRequirements() : null;
  }
}
