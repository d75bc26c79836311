/*
 * Retry helpers that run an action up to retryCount + 1 times and surface the last failure if
 * every attempt fails.
 */
package com.aliyun.odps.sqltask;

import com.aliyun.odps.sqltask.logging.Logger;

import java.util.function.Supplier;

public class FunctionUtils {

  public interface Action {
    void doAction();
  }

  public interface Function<R, S, T> {

    R doAction(S s, T t);
  }

  public static void retry(Action action, int retryCount, Logger logger) {
    retry(action, retryCount, 1000, logger);
  }

  /**
   * Example: retryCount 2 gives three tries and two sleeps, then the last exception wrapped in
   * RuntimeException. An interrupted sleep is logged and the next attempt goes ahead. A negative
   * count runs nothing and returns.
   */
  public static void retry(Action action, int retryCount, int retryTimeInMillisecond, Logger logger) {
    Throwable tRet = null;
    while (retryCount-- >= 0) {
      try {
        action.doAction();
        return;
      } catch (Exception t) {
        if (tRet == null) {
          tRet = t;
        }
        tRet = t;
        // After the decrement, a negative count means this was the final attempt, so the loop
        // throws here.
        if (retryCount >= 0) {
          try {
            logger.logWarning("Failed in action " + action.getClass().getName() + " Retry in "
                + retryTimeInMillisecond + "Millisecond " + OdpsSqlTaskException.getStackTraceString(t));
            Thread.sleep(retryTimeInMillisecond);
          } catch (InterruptedException e) {
            logger.warning("warn", OdpsSqlTaskException.debugString(e));
          }
        } else {
          throw new RuntimeException(tRet);
        }
      }
    }
  }

  /**
   * Retries with no delay and rethrows the last exception unwrapped. A negative count makes no
   * attempt and returns null.
   */
  public static <T> T retry(Supplier<T> action, int retryCount) throws Throwable {
    Throwable tRet = null;
    while (retryCount-- >= 0) {
      try {
        return action.get();
      } catch (Exception t) {
        tRet = t;
      }
    }

    if (tRet != null) {
      throw tRet;
    }

    return null;
  }
}
