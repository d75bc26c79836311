/*
 * Wraps one accumulate overload of a Flink aggregate class so it can be type-checked as an
 * aggregation. The signature and intermediate type are fixed in the constructor. Resolution starts
 * from the parent class's result and wraps it in an aggregation signature that also carries the
 * fixed intermediate type. Running the function or asking for a resolve sandbox throws.
 */
package com.aliyun.odps.compiler.function.udf.flink.java;

import com.aliyun.odps.compiler.function.AggregationFunction;
import com.aliyun.odps.compiler.function.FunctionArgumentsInfo;
import com.aliyun.odps.compiler.function.FunctionCategory;
import com.aliyun.odps.compiler.function.FunctionResolveException;
import com.aliyun.odps.compiler.function.FunctionSignature;
import com.aliyun.odps.compiler.function.ResolvedAggregationFunctionSignature;
import com.aliyun.odps.compiler.function.ResolvedFunctionSignature;
import com.aliyun.odps.compiler.function.SimpleResolvedAggregationFunctionSignature;
import com.aliyun.odps.compiler.function.udf.JavaUdfFunction;
import com.aliyun.odps.compiler.function.udf.JavaUdfResolveSandbox;
import com.aliyun.odps.compiler.meta.Function;
import com.aliyun.odps.compiler.type.Type;

import java.util.Collection;

/**
 * One accumulate overload of a Flink aggregate function class; the accumulator type is the
 * partial result.
 */
public class FlinkUdaf extends JavaUdfFunction implements AggregationFunction {

  /**
   * Returned unchanged by getSignature for every call.
   */
  private final FunctionSignature sig;
  /**
   * Reported as the intermediate type of every resolved signature, whatever argument types the
   * call has.
   */
  private final Type intermediateType;

  public FlinkUdaf(Function metaFunction, Class udfClass, FunctionSignature sig,
                   Type intermediateType) {
    super(metaFunction, udfClass);
    this.sig = sig;
    this.intermediateType = intermediateType;
  }

  @Override
  public ResolvedAggregationFunctionSignature resolve(FunctionArgumentsInfo arguments,
                                                      Collection<FunctionResolveException> errors) {
    // Argument matching and any error reporting into errors are done by the parent; its target,
    // expected argument types and return type are copied into the aggregation signature unchanged.
    ResolvedFunctionSignature resolved = super.resolve(arguments, errors);
    return new SimpleResolvedAggregationFunctionSignature(resolved.getTarget(),
        resolved.getExpectedArgumentTypes(), resolved.getReturnType(), intermediateType);
  }

  @Override
  public FunctionSignature getSignature() {
    return sig;
  }

  @Override
  public Object invoke(ResolvedFunctionSignature resolvedSig, Object[] args) {
    // Evaluation is not offered; any attempt to run this aggregate gets
    // UnsupportedOperationException.
    throw new UnsupportedOperationException();
  }

  @Override
  public FunctionCategory getCategory() {
    return FunctionCategory.AGGREGATOR;
  }

  @Override
  protected JavaUdfResolveSandbox getResolveSandbox() {
    // Flink functions are typed from their Java methods, never by running user code.
    throw new UnsupportedOperationException();
  }
}
