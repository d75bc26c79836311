/*
 * Checks that a constant numeric argument lies between two bounds, each inclusive or exclusive.
 * The bounds are fixed at construction, and getName renders them in interval notation, e.g. "[0.0,
 * 1.0)".
 */
package com.aliyun.odps.compiler.function;

import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.compiler.type.TypeConversion;

/**
 * A constant numeric argument must lie in the range; arguments without a known value pass.
 */
public class IsRangeConstraint implements FunctionParameterConstraint {

  private final double minValue;
  private final double maxValue;
  private final boolean minIncluded;
  private final boolean maxIncluded;

  public IsRangeConstraint(double minValue, double maxValue, boolean minIncluded,
                           boolean maxIncluded) {
    this.minValue = minValue;
    this.maxValue = maxValue;
    this.minIncluded = minIncluded;
    this.maxIncluded = maxIncluded;
  }

  @Override
  public String getName() {
    return "should be in range " + (minIncluded ? "[" : "(") + minValue + ", " + maxValue
           + (maxIncluded ? "]" : ")");
  }

  @Override
  public boolean test(FunctionParameterInfo paramInfo, Type expectedType,
                      FunctionArgumentInfo argInfo, TypeConversion typeConversion) {
    // An argument with no known value, or whose value is not a Number, passes, so only numeric
    // constants are ever checked.
    if (!argInfo.hasValue() || !(argInfo.getValue() instanceof Number)) {
      return true;
    }
    // Compared as a double: with minValue 0 and minIncluded false, a constant 0 gives aboveMin
    // false and fails, while 0.5 passes.
    double v = ((Number) argInfo.getValue()).doubleValue();
    boolean aboveMin = minIncluded ? v >= minValue : v > minValue;
    boolean belowMax = maxIncluded ? v <= maxValue : v < maxValue;
    return aboveMin && belowMax;
  }

  /**
   * Reports true, unlike the type-only constraints, since test depends on the argument's constant
   * value.
   */
  @Override
  public boolean isValueConstraint() {
    return true;
  }
}
