/*
 * Runs a caller-supplied action repeatedly until it returns or the attempt budget is spent. A
 * subclass supplies the action in doRetry, and callers invoke runWithRetry. ODPSException and
 * ClientException both count as failed attempts, and each failure is followed by a fixed sleep in
 * seconds. The last failure is rethrown wrapped in an ODPSException.
 */
package com.aliyun.openservices.odps.helper.internal;

import com.aliyun.openservices.ClientException;
import com.aliyun.openservices.odps.ODPSException;

import java.util.concurrent.TimeUnit;

public abstract class AbsRetryStrategy {

  /**
   * Remaining attempt budget, consumed by runWithRetry and never reset, so a second call on the
   * same instance starts from what is left.
   */
  private int retry;
  private int sleepTime;

  public AbsRetryStrategy(int retry, int sleepTime) {
    if (retry < 0 || sleepTime < 0) {
      throw new IllegalArgumentException("retry or sleepTime is invalid.");
    }
    this.retry = retry;
    this.sleepTime = sleepTime;
  }

  public Object runWithRetry() throws ODPSException {
    Object obj = null;
    do {
      // The counter drops before each attempt, so retry=5 gives five attempts, and retry=0 still
      // gives one because of the do-while.
      retry--;
      try {
        obj = doRetry();
        break;
      } catch (ODPSException e) {
        try {
          // The sleep also runs after the final failure, so with (5, 5) a call that keeps failing
          // takes at least 25 seconds before it throws.
          TimeUnit.SECONDS.sleep(sleepTime);
        } catch (InterruptedException interruptedException) {
          throw new ODPSException(interruptedException.getMessage(), interruptedException);
        }
        if (retry <= 0) {
          throw new ODPSException(e.getMessage(), e);
        }
      } catch (ClientException e) {
        try {
          TimeUnit.SECONDS.sleep(sleepTime);
        } catch (InterruptedException interruptedException) {
          throw new ODPSException(interruptedException.getMessage(), interruptedException);
        }
        if (retry <= 0) {
          throw new ODPSException(e.getMessage(), e);
        }
      }
    } while (retry > 0);
    return obj;
  }

  protected abstract Object doRetry() throws ODPSException, ClientException;
}
