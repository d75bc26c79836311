package com.aliyun.odps.compiler.function;

import java.util.Collection;

/**
 * A SQL function overload: its signature, and the match of a call's arguments against it.
 */
public interface Function extends FunctionExecutionContextInsider {

  /**
   * The name calls are looked up by. Overloads share it.
   */
  String getName();

  FunctionCategory getCategory();

  boolean isBuiltIn();

  boolean isDeterministic();

  /**
   * May be null before initialize, as in BuiltInJavaAggregationFunction.
   */
  FunctionSignature getSignature();

  /**
   * Matches the arguments against this overload. Reasons it does not apply are added to errors;
   * the returned signature carries the types the arguments are converted to and the return type.
   */
  ResolvedFunctionSignature resolve(FunctionArgumentsInfo argumentsInfo,
                                    Collection<FunctionResolveException> errors);

  /**
   * Evaluates the function on the argument values (boxed SQL values, null for NULL); a function
   * that cannot run in the compiler throws UnsupportedOperationException.
   */
  Object invoke(ResolvedFunctionSignature resolvedSig, Object[] args);
}
