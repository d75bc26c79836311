/*
 * Serves as a @TypeResolver class. JavaExecutableFunction creates it and, since it is a context
 * insider, hands it the execution context, then calls apply with the converted argument types.
 * initialize must run before apply, because apply reads the type conversion from the stored
 * context.
 */
package com.aliyun.odps.compiler.function.builtin.odps;

import com.aliyun.odps.compiler.function.FunctionArgumentsInfo;
import com.aliyun.odps.compiler.function.FunctionExecutionContext;
import com.aliyun.odps.compiler.function.FunctionExecutionContextInsider;
import com.aliyun.odps.compiler.type.DecimalType;
import com.aliyun.odps.compiler.type.Type;

import java.util.function.Function;

/**
 * Return type of AVG over a decimal: the type conversion's rule for averages.
 */
public class AvgDecimalReturnTypeResolver implements Function<FunctionArgumentsInfo, Type>, FunctionExecutionContextInsider {

  private FunctionExecutionContext context;

  @Override
  public void initialize(FunctionExecutionContext context) {
    this.context = context;
  }

  @Override
  public Type apply(FunctionArgumentsInfo argsInfo) {
    // Only the first argument is read. A non-decimal type is returned unchanged, so AVG over any
    // other type keeps that type.
    Type argType = argsInfo.getArguments().get(0).getType();
    if (!(argType instanceof DecimalType)) {
      return argType;
    }
    return context.getTypeConversion().inferAvgDecimalReturnType((DecimalType) argType);
  }
}
