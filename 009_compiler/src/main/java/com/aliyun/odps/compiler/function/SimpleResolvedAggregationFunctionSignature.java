/*
 * Adds the partial result type to a resolved signature. Both the partial type and the return type
 * stay settable after construction.
 */
package com.aliyun.odps.compiler.function;

import com.aliyun.odps.compiler.type.Type;

import java.util.List;

public class SimpleResolvedAggregationFunctionSignature extends SimpleResolvedFunctionSignature
    implements ResolvedAggregationFunctionSignature {

  /**
   * Type of the partial result passed between aggregation stages; setPartialType replaces it.
   */
  private Type partialType;

  public SimpleResolvedAggregationFunctionSignature(Function target,
                                                    List<Type> expectedArgumentTypes,
                                                    Type returnType, Type partialType) {
    super(target, expectedArgumentTypes, returnType);
    this.partialType = partialType;
  }

  @Override
  public Type getPartialType() {
    return partialType;
  }

  @Override
  public void setPartialType(Type partialType) {
    this.partialType = partialType;
  }
}
