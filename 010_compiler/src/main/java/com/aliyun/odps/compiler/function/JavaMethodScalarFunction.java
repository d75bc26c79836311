/*
 * Registers a Java method as a scalar function and carries a forceFold flag, which is false unless
 * the five-argument constructor sets it.
 */
package com.aliyun.odps.compiler.function;

import java.lang.reflect.Method;

public class JavaMethodScalarFunction extends JavaMethodFunction implements ScalarFunction {

  private boolean forceFold;

  public JavaMethodScalarFunction(Class clazz, Method method, boolean isBuiltIn, boolean deterministic){
    this(clazz, method, isBuiltIn, deterministic, false);
  }

  public JavaMethodScalarFunction(Class clazz, Method method, boolean isBuiltIn, boolean deterministic, boolean forceFold) {
    // Goes through the four-argument JavaMethodFunction constructor, so modifiers are null.
    super(clazz, method, isBuiltIn, deterministic);
    this.forceFold = forceFold;
  }

  @Override
  public FunctionCategory getCategory() {
    return FunctionCategory.SCALAR;
  }

  public boolean forceFold() {
    return forceFold;
  }
}
