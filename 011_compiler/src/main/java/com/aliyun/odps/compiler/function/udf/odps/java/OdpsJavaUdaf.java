/*
 * Builds the compiler-side description of a Java aggregator UDF. One constructor parses the
 * class's @Resolve annotation and reshapes the result with makeSig; the other takes a ready
 * signature. getSignature returns that signature. resolve leaves argument matching to the
 * inherited logic and adds a fixed partial-result type. Direct invocation is not supported, and
 * the category reported is AGGREGATOR.
 */
package com.aliyun.odps.compiler.function.udf.odps.java;

import com.aliyun.odps.compiler.function.AggregationFunction;
import com.aliyun.odps.compiler.function.FunctionArgumentsInfo;
import com.aliyun.odps.compiler.function.FunctionCategory;
import com.aliyun.odps.compiler.function.FunctionParameterInfo;
import com.aliyun.odps.compiler.function.FunctionResolveException;
import com.aliyun.odps.compiler.function.FunctionSignature;
import com.aliyun.odps.compiler.function.ModifierType;
import com.aliyun.odps.compiler.function.RequirementLevel;
import com.aliyun.odps.compiler.function.ResolvedAggregationFunctionSignature;
import com.aliyun.odps.compiler.function.ResolvedFunctionSignature;
import com.aliyun.odps.compiler.function.SimpleFunctionParameterInfo;
import com.aliyun.odps.compiler.function.SimpleFunctionParametersInfo;
import com.aliyun.odps.compiler.function.SimpleFunctionSignature;
import com.aliyun.odps.compiler.function.SimpleResolvedAggregationFunctionSignature;
import com.aliyun.odps.compiler.function.UdfResolveException;
import com.aliyun.odps.compiler.meta.Function;
import com.aliyun.odps.compiler.type.SimpleStructType;
import com.aliyun.odps.compiler.type.StringType;
import com.aliyun.odps.compiler.type.TupleType;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.udf.Aggregator;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class OdpsJavaUdaf extends OdpsJavaUdfFunction implements AggregationFunction {

  /**
   * Intermediate type reported for every resolved call: a struct with one string field named
   * "partial".
   */
  private static final Type PARTIAL_TYPE =
      new SimpleStructType(Collections.singletonList("partial"),
                           Collections.singletonList(StringType.STRING));

  /**
   * Holds the signature produced by makeSig, or the one given to the protected constructor;
   * getSignature reads it.
   */
  FunctionSignature sig;

  OdpsJavaUdaf(Function metaFunction, Class<? extends Aggregator> implClass) {
    super(metaFunction, implClass);
    // A class without a @Resolve annotation yields null here and is rejected below, because this
    // constructor has no other source for the signature.
    sig = getSigFromResolveAnno(false);
    if (sig == null) {
      throw new UdfResolveException("function.udf.no.anno",
                                             new Object[] { implClass.getName(), metaFunction.getName() });
    }
    sig = makeSig(sig);
  }

  @Override
  public ResolvedAggregationFunctionSignature resolve(FunctionArgumentsInfo arguments,
                                                      Collection<FunctionResolveException> resolveErrors) {
    // Argument matching and the return type come from the inherited resolve; only the partial type
    // is added here.
    ResolvedFunctionSignature sig = super.resolve(arguments, resolveErrors);
    return new SimpleResolvedAggregationFunctionSignature(
        sig.getTarget(),
        sig.getExpectedArgumentTypes(),
        sig.getReturnType(),
        PARTIAL_TYPE);
  }

  /**
   * Keeps the name and parameters but attaches an optional DISTINCT modifier, so both agg(x) and
   * agg(DISTINCT x) fit. A return type that is a TupleType is replaced by the type of its field 0,
   * under the same parameter name.
   */
  static FunctionSignature makeSig(FunctionSignature sig) {
    Map<ModifierType, RequirementLevel> modifiers = new HashMap<>(1);
    modifiers.put(ModifierType.DISTINCT, RequirementLevel.OPTIONAL);
    FunctionParameterInfo ret = sig.getReturnType();
    if (ret.getType() instanceof TupleType) {
      ret = new SimpleFunctionParameterInfo(ret.getName(), ((TupleType) ret.getType()).getFieldType(0));
    }
    return new SimpleFunctionSignature(sig.getName(),
                                       new SimpleFunctionParametersInfo(sig.getParametersInfo().getParameters(),
                                                                        modifiers),
                                       ret);
  }

  /**
   * Takes the signature as given, skipping the annotation lookup and makeSig that the other
   * constructor performs.
   */
  protected OdpsJavaUdaf(Function metaFunction, Class implClass, FunctionSignature sig) {
    super(metaFunction, implClass);
    this.sig = sig;
  }

  @Override
  public FunctionSignature getSignature() {
    return sig;
  }

  @Override
  public Object invoke(ResolvedFunctionSignature resolvedSig, Object[] args) {
    // Any call throws, so callers must not evaluate this function through invoke.
    throw new UnsupportedOperationException();
  }

  @Override
  public FunctionCategory getCategory() {
    return FunctionCategory.AGGREGATOR;
  }

  public String getVersion() {
    return "V2";
  }
}
