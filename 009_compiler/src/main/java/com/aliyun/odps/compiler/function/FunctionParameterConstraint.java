package com.aliyun.odps.compiler.function;

import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.compiler.type.TypeConversion;

/**
 * A condition an argument must meet to match a parameter.
 */
public interface FunctionParameterConstraint {

  /**
   * Printed after the argument index in a violation message.
   */
  String getName();

  boolean test(FunctionParameterInfo paramInfo, Type expectedType, FunctionArgumentInfo argInfo,
               TypeConversion typeConversion);

  /**
   * True when the constraint is on the argument's value rather than its type; such a violation
   * does not make the overload inapplicable.
   */
  boolean isValueConstraint();
}
