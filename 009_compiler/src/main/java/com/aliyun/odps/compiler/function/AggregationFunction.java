package com.aliyun.odps.compiler.function;

import java.util.Collection;

/**
 * A function that folds the rows of a group into one value.
 */
public interface AggregationFunction extends Function {

  /**
   * Narrowed so that the result also carries the partial result's type.
   */
  @Override
  ResolvedAggregationFunctionSignature resolve(FunctionArgumentsInfo argumentsInfo,
                                               Collection<FunctionResolveException> errors);

  /** An aggregation has no value for one row of constants. */
  @Override
  default Object invoke(ResolvedFunctionSignature resolvedSig, Object[] args) {
    // Always throws; the message is the function's name.
    throw new UnsupportedOperationException(getName());
  }
}
