/*
 * Records the outcome of matching a call: the target function, the types its arguments are
 * converted to and the result type. Only the result type can change later, through setReturnType.
 */
package com.aliyun.odps.compiler.function;

import com.aliyun.odps.compiler.type.Type;

import java.util.List;

public class SimpleResolvedFunctionSignature implements ResolvedFunctionSignature {

  private final Function target;
  private final List<Type> expectedArgumentTypes;
  private Type returnType;

  public SimpleResolvedFunctionSignature(Function target, List<Type> expectedArgumentTypes,
                                         Type returnType) {
    this.target = target;
    this.expectedArgumentTypes = expectedArgumentTypes;
    this.returnType = returnType;
  }

  @Override
  public Function getTarget() {
    return target;
  }

  @Override
  public List<Type> getExpectedArgumentTypes() {
    return expectedArgumentTypes;
  }

  @Override
  public Type getReturnType() {
    return returnType;
  }

  public void setReturnType(Type returnType) {
    this.returnType = returnType;
  }

  @Override
  public String toString() {
    // Prints the name followed directly by the list's own bracketed form, e.g. "name[t1, t2] : r".
    return target.getName() + expectedArgumentTypes + " : " + returnType;
  }
}
