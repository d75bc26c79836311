package com.aliyun.odps.compiler.log;

/**
 * Debug trace of function resolution, such as the command line and output of a UDF resolve
 * sandbox.
 */
public class FunctionResolveDiag implements LogItem {

  private final String message;

  public FunctionResolveDiag(String message) {
    this.message = message;
  }

  @Override
  public LogLevel getLevel() {
    return LogLevel.DEBUG;
  }

  @Override
  public String getMessage() {
    return message;
  }

  @Override
  public String toString() {
    return message;
  }
}
