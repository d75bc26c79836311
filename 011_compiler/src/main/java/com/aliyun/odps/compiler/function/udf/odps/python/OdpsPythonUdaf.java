/*
 * Resolves a Python aggregation call the way every Python UDF does, by checking the argument count
 * against its declared parameters, then turns the result into an aggregation signature whose
 * partial type is a one-field string struct. Nothing is computed here: the function is only typed
 * by the compiler, and invoking it throws.
 */
package com.aliyun.odps.compiler.function.udf.odps.python;

import com.aliyun.odps.compiler.function.AggregationFunction;
import com.aliyun.odps.compiler.function.FunctionArgumentsInfo;
import com.aliyun.odps.compiler.function.FunctionCategory;
import com.aliyun.odps.compiler.function.FunctionResolveException;
import com.aliyun.odps.compiler.function.FunctionSignature;
import com.aliyun.odps.compiler.function.ResolvedAggregationFunctionSignature;
import com.aliyun.odps.compiler.function.ResolvedFunctionSignature;
import com.aliyun.odps.compiler.function.SimpleResolvedAggregationFunctionSignature;
import com.aliyun.odps.compiler.meta.Function;
import com.aliyun.odps.compiler.type.SimpleStructType;
import com.aliyun.odps.compiler.type.StringType;
import com.aliyun.odps.compiler.type.Type;

import java.util.Collection;
import java.util.Collections;

/**
 * A Python aggregation; its partial result travels as one string.
 */
public class OdpsPythonUdaf extends OdpsPythonUdfFunction implements AggregationFunction {

  /**
   * One struct shared by every resolved call: a single field named partial of type STRING,
   * whatever the argument or return types are.
   */
  private static final Type PARTIAL_TYPE =
      new SimpleStructType(Collections.singletonList("partial"),
                           Collections.singletonList(StringType.STRING));

  OdpsPythonUdaf(Function metaFunction, FunctionSignature sig) {
    super(metaFunction, sig);
  }

  @Override
  public FunctionCategory getCategory() {
    return FunctionCategory.AGGREGATOR;
  }

  @Override
  public ResolvedAggregationFunctionSignature resolve(FunctionArgumentsInfo argumentsInfo,
                                                      Collection<FunctionResolveException> errors) {
    // The base resolution checks only the argument count; null means the count did not match, and
    // this method then gives no signature either.
    ResolvedFunctionSignature sig = super.resolve(argumentsInfo, errors);
    if (sig == null) {
      return null;
    }
    // The target, argument types and return type come from the base resolution; for example,
    // arguments (BIGINT, STRING) stay (BIGINT, STRING), and PARTIAL_TYPE is added as the type of
    // the partial result.
    return new SimpleResolvedAggregationFunctionSignature(
        sig.getTarget(), sig.getExpectedArgumentTypes(), sig.getReturnType(), PARTIAL_TYPE);
  }

  @Override
  public Object invoke(ResolvedFunctionSignature resolvedSig, Object[] args) {
    // The function name in the message tells which aggregation was called.
    throw new UnsupportedOperationException(getName());
  }
}
