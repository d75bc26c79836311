package com.aliyun.odps.compiler.function.builtin.odps;

import com.aliyun.odps.compiler.function.FunctionArgumentsInfo;
import com.aliyun.odps.compiler.function.FunctionExecutionContext;
import com.aliyun.odps.compiler.function.FunctionExecutionContextInsider;
import com.aliyun.odps.compiler.type.DecimalType;
import com.aliyun.odps.compiler.type.Type;

import java.util.function.Function;

/**
 * Return type of MEDIAN over a decimal.
 */
public class MedianDecimalReturnTypeResolver implements Function<FunctionArgumentsInfo, Type>, FunctionExecutionContextInsider {

  /**
   * Set by initialize. It is only read for a decimal argument, so apply on a non-decimal works
   * before initialize.
   */
  private FunctionExecutionContext context;

  @Override
  public void initialize(FunctionExecutionContext context) {
    this.context = context;
  }

  @Override
  public Type apply(FunctionArgumentsInfo argsInfo) {
    // The first argument's type decides the result; a call with no arguments fails on get(0).
    Type argType = argsInfo.getArguments().get(0).getType();
    if (!(argType instanceof DecimalType)) {
      // A non-decimal argument keeps its own type, for example MEDIAN over DOUBLE gives DOUBLE.
      return argType;
    }
    return context.getTypeConversion().inferMedianDecimalReturnType((DecimalType) argType);
  }
}
