/*
 * A parameter constraint that accepts an argument only when its type is primitive or VOID. It
 * looks at the type alone, so it reports itself as not a value constraint.
 */
package com.aliyun.odps.compiler.function;

import com.aliyun.odps.compiler.type.PrimitiveTypes;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.compiler.type.TypeConversion;

/**
 * The argument must be of a primitive type (not an array, map or struct).
 */
public class IsPrimitiveConstraint implements FunctionParameterConstraint {

  @Override
  public String getName() {
    return "should be of primitive type";
  }

  @Override
  public boolean test(FunctionParameterInfo paramInfo, Type expectedType,
                      FunctionArgumentInfo argInfo, TypeConversion typeConversion) {
    Type t = argInfo.getType();
    // VOID is let through as well, so an argument typed VOID passes even though VOID is not
    // counted by isPrimitive here.
    return t.isPrimitive() || t == PrimitiveTypes.VOID;
  }

  @Override
  public boolean isValueConstraint() {
    return false;
  }
}
