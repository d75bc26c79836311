package com.aliyun.odps.compiler.log;

/**
 * Diagnostic trace of function resolution, such as the command line and output of a UDF resolve
 * sandbox; the text itself is the message key, with no parameters.
 */
public class FunctionResolveDiag implements LogItem {

  private final String message;

  public FunctionResolveDiag(String message) {
    this.message = message;
  }

  @Override
  public LogLevel getLevel() {
    // Fixed at DIAG, the most verbose level, so loggers that keep fewer levels drop it first.
    return LogLevel.DIAG;
  }

  @Override
  public String getCategory() {
    return "FunctionResolve";
  }

  @Override
  public String getMessageKey() {
    // The whole text is the key, so it must not be run through message formatting expecting
    // parameters.
    return message;
  }

  @Override
  public Object[] getParams() {
    return new Object[0];
  }

  @Override
  public TokenPosition getPos() {
    // Belongs to no place in a script, so getEndPos is null too.
    return null;
  }

  @Override
  public String toString() {
    return message;
  }
}
