/* Stand-in for the service SDK's exception thrown when a RetryStrategy runs out of attempts. */
package com.aliyun.odps.commons.util;

public class RetryExceedLimitException extends Exception {
  public RetryExceedLimitException(int attempts, Throwable cause) {
    super("Retry limit exceeded after " + attempts + " attempts", cause);
  }
}
