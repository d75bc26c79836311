/*
 * Holds the arguments of one call together with its DISTINCT and star modifiers. The argument list
 * is kept as given, not copied.
 */
package com.aliyun.odps.compiler.function;

import com.aliyun.odps.compiler.type.Type;

import java.util.List;

public class SimpleFunctionArgumentsInfo implements FunctionArgumentsInfo {

  private final List<FunctionArgumentInfo> arguments;
  private final boolean distinct;
  private final boolean star;

  public SimpleFunctionArgumentsInfo(List<FunctionArgumentInfo> arguments, boolean distinct,
                                     boolean star) {
    this.arguments = arguments;
    this.distinct = distinct;
    this.star = star;
  }

  @Override
  public List<FunctionArgumentInfo> getArguments() {
    return arguments;
  }

  @Override
  public boolean isDistinct() {
    return distinct;
  }

  @Override
  public boolean isStar() {
    return star;
  }

  @Override
  public Type getExpectedReturnType() {
    // Always null, so this holder carries no expected return type; resolve in
    // JavaExecutableFunction then keeps a decimal of unknown precision rather than taking the
    // caller's type.
    return null;
  }

  @Override
  public String toString() {
    // A star call prints "*" in place of its arguments, e.g. "DISTINCT *".
    return (distinct ? "DISTINCT " : "") + (star ? "*" : arguments.toString());
  }
}
