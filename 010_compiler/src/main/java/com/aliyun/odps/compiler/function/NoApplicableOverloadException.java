/*
 * Resolution error raised when none of the candidate overloads fits the supplied arguments. It
 * keeps the argument info and the candidate list so a message can be built from them.
 */
package com.aliyun.odps.compiler.function;

import java.util.List;

public class NoApplicableOverloadException extends FunctionResolveException {

  FunctionArgumentsInfo argumentsInfo;
  List<? extends Function> candidates;

  public NoApplicableOverloadException(FunctionArgumentsInfo argumentsInfo,
      List<? extends Function> candidates) {
    // Both references are stored as passed.
    this.argumentsInfo = argumentsInfo;
    this.candidates = candidates;
  }

  public FunctionArgumentsInfo getArgumentsInfo() {
    return argumentsInfo;
  }

  public List<? extends Function> getCandidates() {
    return candidates;
  }
}
