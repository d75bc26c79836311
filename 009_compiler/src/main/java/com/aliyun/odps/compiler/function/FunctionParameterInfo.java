package com.aliyun.odps.compiler.function;

import com.aliyun.odps.compiler.type.Type;

import java.util.List;

/**
 * One declared parameter: its type, how many arguments it takes (a vararg takes minCount to
 * Integer.MAX_VALUE) and the constraints on them (may be null).
 */
public interface FunctionParameterInfo {

  String getName();

  Type getType();

  /**
   * Summed over all parameters by FunctionUtil.checkArgumentCount to get the fewest arguments a
   * call may pass.
   */
  int getMinCount();

  int getMaxCount();

  List<FunctionParameterConstraint> getValueConstraints();
}
