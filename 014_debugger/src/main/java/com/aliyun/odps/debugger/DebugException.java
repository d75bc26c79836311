/*
 * Checked exception for debugger failures, carrying a message and optionally the underlying cause.
 */
package com.aliyun.odps.debugger;

public class DebugException extends Exception {

  public DebugException(String massage) {
    super(massage);
  }

  public DebugException(String message, Throwable cause) {
    super(message, cause);
  }
}
