package com.aliyun.odps.compiler.function;

import com.aliyun.odps.compiler.type.Type;

import java.util.List;

/**
 * The arguments of a call and its modifiers.
 */
public interface FunctionArgumentsInfo {

  /**
   * A constant argument also carries its value.
   */
  List<FunctionArgumentInfo> getArguments();

  boolean isDistinct();

  boolean isStar();

  /**
   * The return type the caller wants (e.g. the target of a cast), or null.
   */
  Type getExpectedReturnType();
}
