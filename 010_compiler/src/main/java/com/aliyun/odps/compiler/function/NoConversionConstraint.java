/*
 * Type-level parameter constraint that accepts an argument only when it can be passed without a
 * lossy conversion. The accepted cases are a VOID argument, an exact type match, a numeric
 * argument with a lossless converter to the expected numeric type, and a string-like argument for
 * STRING.
 */
package com.aliyun.odps.compiler.function;

import com.aliyun.odps.compiler.type.AbstractStringType;
import com.aliyun.odps.compiler.type.PrimitiveTypes;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.compiler.type.TypeConversion;
import com.aliyun.odps.compiler.type.TypeConverter;

public class NoConversionConstraint implements FunctionParameterConstraint {

  @Override
  public String getName() {
    return "no implicit conversion";
  }

  @Override
  public boolean test(FunctionParameterInfo paramInfo,
                      Type expectedType,
                      FunctionArgumentInfo argInfo,
                      TypeConversion typeConversion) {

    Type argType = argInfo.getType();
    // A VOID argument type always passes this constraint.
    if (argType == PrimitiveTypes.VOID) {
      return true;
    }
    if (argType.equals(expectedType)) {
      return true;
    }
    // Numeric pairs need both assignability and a converter that reports no data loss; either
    // failing rejects the argument.
    if (expectedType.isNumeric() && argType.isNumeric()) {
      if (typeConversion.canAssignTo(argType, expectedType)) {
        TypeConverter converter = typeConversion.getConverter(argType, expectedType);
        if (!converter.hasDataLoss()) {
          return true;
        }
      }
    }
    else if ((argType instanceof AbstractStringType)
             && (expectedType == PrimitiveTypes.STRING)) {
      return true;
    }
    return false;
  }

  @Override
  public boolean isValueConstraint() {
    // False marks this as a type check rather than a check on constant values.
    return false;
  }

}
