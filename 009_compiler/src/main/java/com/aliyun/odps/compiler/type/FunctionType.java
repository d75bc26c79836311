package com.aliyun.odps.compiler.type;

import java.util.List;

/**
 * The type of a function value: its return type and its parameter types (null when the
 * parameters are not known).
 */
public interface FunctionType extends Type {

  Type getReturnType();

  /**
   * Null when the parameters are unknown; check before iterating.
   */
  List<Type> getParams();
}
