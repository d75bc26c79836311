package com.aliyun.odps.compiler.function;

import com.aliyun.odps.compiler.type.Type;

/**
 * A resolved aggregation, with the type of its partial result (the buffer passed between
 * stages).
 */
public interface ResolvedAggregationFunctionSignature extends ResolvedFunctionSignature {

  Type getPartialType();

  void setPartialType(Type partialType);

  /**
   * Redeclared here so the return and partial types can both be filled in after matching.
   */
  void setReturnType(Type returnType);
}
