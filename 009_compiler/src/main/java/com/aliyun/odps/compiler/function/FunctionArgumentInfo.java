package com.aliyun.odps.compiler.function;

import com.aliyun.odps.compiler.type.Type;

/**
 * The type of a call argument and, for a constant, its value.
 */
public interface FunctionArgumentInfo {

  Type getType();

  boolean hasValue();

  /**
   * Read only when hasValue is true.
   */
  Object getValue();
}
