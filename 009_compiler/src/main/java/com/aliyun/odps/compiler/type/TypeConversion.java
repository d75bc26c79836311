package com.aliyun.odps.compiler.type;

import com.aliyun.odps.compiler.function.Function;
import com.aliyun.odps.compiler.function.FunctionArgumentsInfo;
import com.aliyun.odps.compiler.function.FunctionExecutionContextInsider;
import com.aliyun.odps.compiler.function.FunctionResolveException;
import com.aliyun.odps.compiler.function.ResolvedFunctionSignature;
import com.aliyun.odps.compiler.operator.OperatorType;

import java.util.List;

/**
 * The type rules of a SQL dialect: which types are enabled, which convert implicitly to which
 * (and at what cost), decimal precision rules and overload resolution.
 */
public interface TypeConversion extends FunctionExecutionContextInsider {

  /**
   * Languages whose types can be used as user-defined types.
   */
  final class Language<T, R> {

    /**
     * The only language defined; valueOf accepts just this name.
     */
    public static final Language<java.lang.reflect.Type, Class> JAVA = new Language<>("JAVA");

    private final String name;

    private Language(String name) {
      this.name = name;
    }

    /**
     * Matches case-insensitively, so "java" also gives JAVA. Any other name throws
     * IllegalArgumentException, and so does null, because equalsIgnoreCase(null) is false.
     */
    public static Language<?, ?> valueOf(String name) {
      if (JAVA.name.equalsIgnoreCase(name)) {
        return JAVA;
      }
      throw new IllegalArgumentException("unknown language " + name);
    }

    @Override
    public String toString() {
      return name;
    }
  }

  /**
   * Whether the type may be used at all under the current settings. UdfTypeEnable rejects UDF
   * signature types for which this is false.
   */
  boolean isEnabled(Type type);

  boolean isNumeric(Type type);

  boolean isExactNumeric(Type type);

  boolean isComparable(Type type);

  boolean isEqualityComparable(Type type);

  boolean equalsTo(Type from, Type to);

  boolean canAssignTo(Type from, Type to);

  boolean canInsertTo(Type from, Type to);

  /**
   * The converter of values from one type to the other, or null when there is none.
   */
  TypeConverter getConverter(Type from, Type to);

  /**
   * The common type both types convert to, or null.
   */
  Type getTargetType(Type a, Type b);

  Type getComparisonTargetType(Type a, Type b);

  Type getUnionTargetType(Type lhsType, Type rhsType);

  /**
   * Picks the one overload that fits the argument types. It returns null when none fits or several
   * tie, and adds the reasons to exceptions.
   */
  ResolvedFunctionSignature resolveOverloads(List<? extends Function> overloads,
                                             FunctionArgumentsInfo argumentsInfo,
                                             List<FunctionResolveException> exceptions);

  /**
   * The built-in operator overload that the operand types select, or null.
   */
  ResolvedFunctionSignature resolveOperator(OperatorType opType, Type... operandTypes);

  Type getArithmeticExpressionTargetType(Type operandType, OperatorType opType);

  Type getArithmeticExpressionTargetType(Type lhsType, Type rhsType, OperatorType opType);

  DecimalType getDecimalType(Type inputType);

  DecimalType getDefaultDeclaredDecimalType();

  DecimalType getDefaultDecimalType();

  DecimalType inferAddDecimalType(DecimalType a, DecimalType b);

  DecimalType inferMultiplyDecimalType(DecimalType a, DecimalType b);

  DecimalType inferDivideDecimalType(DecimalType a, DecimalType b);

  DecimalType inferModDecimalType(DecimalType a, DecimalType b);

  /**
   * The result type of SUM over decimals. Under the test conversion, DECIMAL(10,2) gives
   * DECIMAL(20,2).
   */
  DecimalType inferSumDecimalReturnType(DecimalType argType);

  DecimalType inferAvgDecimalReturnType(DecimalType argType);

  DecimalType inferAvgDecimalSumType(DecimalType argType);

  DecimalType inferMedianDecimalReturnType(DecimalType argType);

  int getMaxDecimalPrecision();

  int getMaxDecimalScale();

  int getMinDecimalScale();

  int getDefaultDecimalScale();

  <T, R> LanguageExtension<T, R> getLanguageExtension(Language<T, R> lang);
}
