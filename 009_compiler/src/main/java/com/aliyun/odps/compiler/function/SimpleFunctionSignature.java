/*
 * Names a function and holds its parameters and return parameter. The name-only constructor leaves
 * both null until setParametersInfo and setReturnParam are called, and toString copes with either
 * being unset.
 */
package com.aliyun.odps.compiler.function;

import java.util.List;

/**
 * A function signature whose parts are set after construction.
 */
public class SimpleFunctionSignature implements FunctionSignature {

  private final String name;
  private FunctionParametersInfo parametersInfo;
  private FunctionParameterInfo returnParam;

  public SimpleFunctionSignature(String name) {
    this.name = name;
  }

  public SimpleFunctionSignature(String name, FunctionParametersInfo parametersInfo,
                                 FunctionParameterInfo returnParam) {
    this(name);
    this.parametersInfo = parametersInfo;
    this.returnParam = returnParam;
  }

  public SimpleFunctionSignature(String name, List<FunctionParameterInfo> parameters,
                                 FunctionParameterInfo returnParam) {
    // Wraps the list in a parameters info whose modifier-requirement map is empty.
    this(name, new SimpleFunctionParametersInfo(parameters), returnParam);
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public FunctionParametersInfo getParametersInfo() {
    return parametersInfo;
  }

  public void setParametersInfo(FunctionParametersInfo parametersInfo) {
    this.parametersInfo = parametersInfo;
  }

  /**
   * Returns the return parameter info, not a bare type; callers take its getType for the type
   * itself.
   */
  @Override
  public FunctionParameterInfo getReturnType() {
    return returnParam;
  }

  public void setReturnParam(FunctionParameterInfo returnParam) {
    this.returnParam = returnParam;
  }

  @Override
  public String toString() {
    StringBuilder buf = new StringBuilder(getName()).append('(');
    if (parametersInfo != null) {
      List<FunctionParameterInfo> params = parametersInfo.getParameters();
      for (int i = 0; i < params.size(); i++) {
        FunctionParameterInfo p = params.get(i);
        buf.append(i == 0 ? "" : ", ").append(p.getType());
        // A parameter that can take more than one argument is marked with "...". For example, a
        // second parameter that repeats prints as "name(T1, T2...) : R".
        if (p.getMaxCount() > 1) {
          buf.append("...");
        }
      }
    }
    // The closing parenthesis is written even when parametersInfo is unset, giving "name()".
    buf.append(')');
    if (returnParam != null) {
      buf.append(" : ").append(returnParam.getType());
    }
    return buf.toString();
  }
}
