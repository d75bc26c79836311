package com.aliyun.odps.compiler.compiler;

/**
 * Thrown when the user cancels a running command (a transfer, a compile); it ends the command
 * without a result.
 */
public class CommandCanceledException extends RuntimeException {

  /**
   * Unchecked, so a cancel passes through callers that declare no exceptions.
   */
  public CommandCanceledException(String message) {
    super(message);
  }
}
