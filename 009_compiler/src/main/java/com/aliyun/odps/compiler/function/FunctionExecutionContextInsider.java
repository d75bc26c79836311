package com.aliyun.odps.compiler.function;

/**
 * An object that needs the function execution context before it is used.
 */
public interface FunctionExecutionContextInsider {

  /**
   * Called before any other use; BuiltInJavaAggregationFunction builds its signature and partial
   * type here.
   */
  void initialize(FunctionExecutionContext context);
}
