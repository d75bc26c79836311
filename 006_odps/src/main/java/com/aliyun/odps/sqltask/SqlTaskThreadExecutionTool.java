/*
 * Tracks, per thread, the tasks that thread hands to the shared SQL task pool. Each thread gets
 * its own instance through a ThreadLocal. submit forwards a task to the pool and records its
 * Future. waitForTerminate blocks on each unfinished Future. close cancels whatever is still
 * running and drops the thread's instance, so the next getInstance on that thread builds a fresh
 * one.
 */
package com.aliyun.odps.sqltask;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class SqlTaskThreadExecutionTool {
  /**
   * The value is stored unchanged and used as a number of seconds in waitForTerminate.
   */
  public void setTimeoutInSecond(long timeoutInMinite) {
    timeoutInSecond = timeoutInMinite;
  }

  /**
   * The default is 3600 seconds, one hour, applied to each unfinished future on its own.
   */
  private long timeoutInSecond = 3600L;
  private SqlTaskThreadPool executor;

  private SqlTaskThreadExecutionTool() {
    executor = SqlTaskThreadPool.getInstance();
    runningFutureSet = new HashSet<>();
  }

  private static ThreadLocal<SqlTaskThreadExecutionTool> instance =
      new ThreadLocal<SqlTaskThreadExecutionTool>() {
        @Override
        public SqlTaskThreadExecutionTool initialValue() {
          return new SqlTaskThreadExecutionTool();
        }
      };

  public static SqlTaskThreadExecutionTool getInstance() {
    return instance.get();
  }

  private Set<Future> runningFutureSet;

  public Future submit(Callable task) {
    Future future = executor.submit(task);
    runningFutureSet.add(future);
    return future;
  }

  public void waitForTerminate() throws InterruptedException, TimeoutException,
      ExecutionException {
    // Each future gets the full timeout, so the total wait can exceed it. The first timeout or
    // task failure propagates and leaves the later futures unwaited.
    for (Future future : runningFutureSet) {
      if (!future.isDone()) {
          future.get(timeoutInSecond, TimeUnit.SECONDS);
      }
    }
  }

  public void close() {
    for (Future future : runningFutureSet) {
      if (!future.isDone()) {
        future.cancel(true);
      }
    }
    // After close this object must not be used again. remove clears the ThreadLocal, so
    // getInstance on this thread creates a new tracker.
    runningFutureSet = null;
    instance.remove();
  }

}
