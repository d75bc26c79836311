/*
 * Rejects an argument whose type is VOID, compared by identity with PrimitiveTypes.VOID. Only the
 * argument's type is read, so it reports itself as not a value constraint.
 */
package com.aliyun.odps.compiler.function;

import com.aliyun.odps.compiler.type.PrimitiveTypes;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.compiler.type.TypeConversion;

/**
 * The argument may not be of the VOID type (an untyped NULL).
 */
public class NotVoidConstraint implements FunctionParameterConstraint {

  @Override
  public String getName() {
    return "should not be of void type";
  }

  @Override
  public boolean test(FunctionParameterInfo paramInfo, Type expectedType,
                      FunctionArgumentInfo argInfo, TypeConversion typeConversion) {
    return argInfo.getType() != PrimitiveTypes.VOID;
  }

  @Override
  public boolean isValueConstraint() {
    return false;
  }
}
