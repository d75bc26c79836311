package com.aliyun.odps.compiler.function;

import com.aliyun.odps.compiler.type.TypeConversion;

import java.util.List;

/**
 * A condition on several arguments together, e.g. "not all null".
 */
public interface FunctionParameterGroupConstraint extends FunctionParameterConstraint {

  /**
   * The two lists pair up by position. On false, getErrorIndex gives the failing arguments.
   */
  boolean testAll(List<FunctionParameterInfo> paramInfo,
                  List<? extends FunctionArgumentInfo> argInfo, TypeConversion typeConversion);

  /**
   * Indexes of the arguments that broke the last failed testAll.
   */
  List<Integer> getErrorIndex();
}
