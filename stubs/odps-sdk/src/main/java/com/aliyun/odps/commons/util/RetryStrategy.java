/* Stand-in for the service SDK's retry policy: onFailure waits before the next attempt, or gives up past the limit. */
package com.aliyun.odps.commons.util;

public class RetryStrategy {

  public enum BackoffStrategy {
    CONSTANT_BACKOFF, LINEAR_BACKOFF, EXPONENTIAL_BACKOFF
  }

  private final int limit;
  private final int intervalSeconds;
  private final BackoffStrategy backoff;
  private int attempts;

  public RetryStrategy() {
    this(6, 1, BackoffStrategy.EXPONENTIAL_BACKOFF);
  }

  public RetryStrategy(int limit, int intervalSeconds, BackoffStrategy backoff) {
    this.limit = limit;
    this.intervalSeconds = intervalSeconds;
    this.backoff = backoff;
  }

  /** Called after a failed attempt: sleeps before the next one, or throws past the limit. */
  public void onFailure(Exception e) throws RetryExceedLimitException {
    attempts++;
    if (attempts > limit) {
      throw new RetryExceedLimitException(limit, e);
    }
    long seconds;
    switch (backoff) {
      case CONSTANT_BACKOFF:
        seconds = intervalSeconds;
        break;
      case LINEAR_BACKOFF:
        seconds = (long) intervalSeconds * attempts;
        break;
      default:
        seconds = (long) intervalSeconds << Math.min(attempts - 1, 16);
    }
    try {
      Thread.sleep(seconds * 1000);
    } catch (InterruptedException ie) {
      Thread.currentThread().interrupt();
      throw new RetryExceedLimitException(attempts, ie);
    }
  }
}
