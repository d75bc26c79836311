/*
 * Lets a Hive aggregate class take part in aggregation by turning the resolution inherited from
 * the Hive function base into an aggregation signature. Target, expected argument types and return
 * type are kept as resolved by the parent.
 */
package com.aliyun.odps.compiler.function.udf.hive.java;

import com.aliyun.odps.compiler.function.AggregationFunction;
import com.aliyun.odps.compiler.function.FunctionArgumentsInfo;
import com.aliyun.odps.compiler.function.FunctionCategory;
import com.aliyun.odps.compiler.function.FunctionResolveException;
import com.aliyun.odps.compiler.function.ResolvedAggregationFunctionSignature;
import com.aliyun.odps.compiler.function.ResolvedFunctionSignature;
import com.aliyun.odps.compiler.function.SimpleResolvedAggregationFunctionSignature;
import com.aliyun.odps.compiler.meta.Function;

import java.util.Collection;

/**
 * A Hive UDAF or GenericUDAFResolver class; its partial result has the type of its result.
 */
public class HiveJavaGenericUdaf extends HiveJavaUdfFunction implements AggregationFunction {

  public HiveJavaGenericUdaf(Function metaFunction, Class udfClass) {
    super(metaFunction, udfClass);
  }

  @Override
  public ResolvedAggregationFunctionSignature resolve(FunctionArgumentsInfo arguments,
                                                      Collection<FunctionResolveException> errors) {
    ResolvedFunctionSignature sig = super.resolve(arguments, errors);
    // The return type is passed twice, as result and as intermediate type: a call resolving to
    // BIGINT reports BIGINT for both, as no separate accumulator type is known here.
    return new SimpleResolvedAggregationFunctionSignature(sig.getTarget(),
        sig.getExpectedArgumentTypes(), sig.getReturnType(), sig.getReturnType());
  }

  @Override
  public FunctionCategory getCategory() {
    return FunctionCategory.AGGREGATOR;
  }
}
