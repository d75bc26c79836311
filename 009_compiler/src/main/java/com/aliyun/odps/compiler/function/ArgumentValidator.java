package com.aliyun.odps.compiler.function;

/**
 * Checks an argument's constant value.
 */
public interface ArgumentValidator {

  /**
   * Returns true to accept the constant value.
   */
  boolean test(Object value);
}
