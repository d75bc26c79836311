package com.aliyun.odps.compiler.exception;

/**
 * The plan an optimizer produced does not fit the query it was made for.
 */
public class PlanMismatchException extends RuntimeException {

  /**
   * Unchecked, so callers throw it without declaring it.
   */
  public PlanMismatchException(String message) {
    super(message);
  }

  public PlanMismatchException(String message, Throwable cause) {
    super(message, cause);
  }
}
