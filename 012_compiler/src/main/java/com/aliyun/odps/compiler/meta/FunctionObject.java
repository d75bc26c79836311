package com.aliyun.odps.compiler.meta;

/**
 * Wraps an already loaded function instance.
 */
public interface FunctionObject extends Function {
  /**
   * The user defined class.
   */
  Object getObject();
}
