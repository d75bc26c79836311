package com.aliyun.odps.compiler.function;

/**
 * A resolved signature of a Java method that is invoked on an object.
 */
public interface InstanceMethodResolvedFunctionSignature extends ResolvedFunctionSignature {

  /**
   * When non-null, JavaExecutableFunction.invoke calls the method on this instead of its default
   * instance.
   */
  Object getInstance();

  void setInstance(Object instance);
}
