package com.aliyun.odps.compiler.function;

/**
 * Modifiers of a function call: f(DISTINCT x), f(*).
 */
public enum ModifierType {
  /**
   * STAR stands for f(*), which SimpleFunctionArgumentsInfo.isStar reports for a call.
   */
  DISTINCT, STAR
}
