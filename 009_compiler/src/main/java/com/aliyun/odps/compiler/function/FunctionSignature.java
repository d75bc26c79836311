package com.aliyun.odps.compiler.function;

/**
 * Declared parameters and return of a function overload.
 */
public interface FunctionSignature {

  String getName();

  FunctionParametersInfo getParametersInfo();

  /**
   * Gives a parameter info, not a type; its getType() is the declared return type.
   */
  FunctionParameterInfo getReturnType();
}
