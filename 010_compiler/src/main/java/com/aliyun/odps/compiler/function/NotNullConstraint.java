/*
 * Value constraint that rejects null arguments. It fails on a VOID-typed argument and on a known
 * constant that is null or NullValue.NUL. An argument whose value is not known passes.
 */
package com.aliyun.odps.compiler.function;

import com.aliyun.odps.compiler.type.PrimitiveTypes;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.compiler.type.TypeConversion;
import com.aliyun.odps.compiler.value.NullValue;

public class NotNullConstraint implements FunctionParameterConstraint {

  @Override
  public String getName() {
    return "should be non-null";
  }

  @Override
  public boolean test(FunctionParameterInfo paramInfo,
                      Type expectedType,
                      FunctionArgumentInfo argInfo,
                      TypeConversion typeConversion) {
    if (argInfo.getType() == PrimitiveTypes.VOID) {
      return false;
    }
    // Only a known constant can be checked; if hasValue is false the argument is accepted.
    if (argInfo.hasValue()
        && (argInfo.getValue() == null
        || argInfo.getValue() == NullValue.NUL)) {
      return false;
    }
    return true;
  }

  @Override
  public boolean isValueConstraint() {
    // True marks this as a check on argument values, not only on types.
    return true;
  }
}
