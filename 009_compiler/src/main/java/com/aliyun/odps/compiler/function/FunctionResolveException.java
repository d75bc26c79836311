package com.aliyun.odps.compiler.function;

/**
 * Why a call does not match a function overload.
 */
public class FunctionResolveException extends RuntimeException {

  /**
   * Unchecked, so a mismatch can be collected into an error list or thrown without being declared.
   */
  public FunctionResolveException() {
  }

  public FunctionResolveException(String message) {
    super(message);
  }

  public FunctionResolveException(String message, Throwable cause) {
    super(message, cause);
  }
}
