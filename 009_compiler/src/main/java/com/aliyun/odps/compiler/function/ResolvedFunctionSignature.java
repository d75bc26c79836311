package com.aliyun.odps.compiler.function;

import com.aliyun.odps.compiler.type.Type;

import java.util.List;

/**
 * A function overload matched to a call: the types the arguments are converted to and the type
 * of the result.
 */
public interface ResolvedFunctionSignature {

  Function getTarget();

  /**
   * One type per call argument, in call order, as built by FunctionUtil.matchArguments.
   */
  List<Type> getExpectedArgumentTypes();

  Type getReturnType();

  void setReturnType(Type returnType);
}
