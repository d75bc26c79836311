/*
 * Records a chosen JavaExecutableFunction together with the resolved return type and expected
 * argument types, and carries the receiver object used for instance method calls.
 */
package com.aliyun.odps.compiler.function;

import com.aliyun.odps.compiler.type.Type;

import java.util.List;

public class JavaExecutableResolvedFunctionSignature extends SimpleResolvedFunctionSignature implements
                                                                                          InstanceMethodResolvedFunctionSignature {

  /**
   * Stays null until setInstance is called; the invoking function reads it as the receiver.
   */
  Object instance;

  JavaExecutableResolvedFunctionSignature(JavaExecutableFunction target,
                                          Type returnType,
                                          List<Type> expectedArgumentTypes) {
    super(target, expectedArgumentTypes, returnType);
    assert (target != null);
  }

  JavaExecutableResolvedFunctionSignature(
      JavaExecutableFunction target, Type returnType) {
    // Passes null expected argument types; the one-argument form below also leaves the return type
    // null.
    this(target, returnType, null);
  }

  JavaExecutableResolvedFunctionSignature(
      JavaExecutableFunction target) {
    this(target, null, null);
  }

  @Override
  public JavaExecutableFunction getTarget() {
    // The constructors accept only JavaExecutableFunction targets, which is what lets this cast
    // hold.
    return (JavaExecutableFunction) super.getTarget();
  }


  @Override
  public Object getInstance() {
    return instance;
  }

  @Override
  public void setInstance(Object instance) {
    this.instance = instance;
  }

}
