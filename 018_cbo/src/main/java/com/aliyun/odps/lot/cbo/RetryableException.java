package com.aliyun.odps.lot.cbo;

/**
 * A planning failure after which the optimizer plans the query again, with fewer rules or the
 * naive planner.
 */
public class RetryableException extends RuntimeException {

  /**
   * Carries no message; the other constructor says why planning is retried.
   */
  public RetryableException() {
  }

  public RetryableException(String msg) {
    super(msg);
  }
}
