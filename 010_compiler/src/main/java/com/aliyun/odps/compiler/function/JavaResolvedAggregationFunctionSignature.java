/*
 * Aggregation signature whose buffer type is given as a Java class type.
 */
package com.aliyun.odps.compiler.function;

import com.aliyun.odps.compiler.type.JavaClassType;

public interface JavaResolvedAggregationFunctionSignature extends ResolvedAggregationFunctionSignature {

  JavaClassType getBufferType();
  
}
