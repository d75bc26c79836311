package com.aliyun.odps.compiler.function.udf.odps.java;

import com.aliyun.odps.udf.UDAFEvaluator;

import java.lang.reflect.Modifier;

/**
 * Checks that an old-style UDAF evaluator class can be created by the runtime: a public, concrete
 * class (static when nested) with a public no-argument constructor.
 */
class UDAFEvaluatorValidator {

  static void validUDAFEvaluator(Class<? extends UDAFEvaluator> evalClass) {
    int modifiers = evalClass.getModifiers();
    // && binds tighter than ||, so a nested class fails only when it is not static: an inner class
    // needs an outer instance to be created.
    if (!Modifier.isPublic(modifiers) || Modifier.isAbstract(modifiers)
        || evalClass.getEnclosingClass() != null && !Modifier.isStatic(modifiers)) {
      throw new IllegalArgumentException(
          evalClass.getName() + " must be a public concrete class, static when nested");
    }
    try {
      // getConstructor finds only public constructors, so a private or protected no-argument
      // constructor fails too.
      evalClass.getConstructor();
    } catch (NoSuchMethodException e) {
      throw new IllegalArgumentException(evalClass.getName() + " has no public default constructor");
    }
  }
}
