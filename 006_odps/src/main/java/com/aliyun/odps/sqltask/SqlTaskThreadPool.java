/*
 * Holds one lazily created cached thread pool that is shared by every caller of getInstance. Tasks
 * are submitted through the package-private submit.
 */
package com.aliyun.odps.sqltask;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class SqlTaskThreadPool {
  private ExecutorService executor;

  private SqlTaskThreadPool(ExecutorService executor) {
    this.executor = executor;
  }

  public ExecutorService getExecutor() {
    return executor;
  }

  <T> Future<T> submit(Callable<T> task) {
    return executor.submit(task);
  }

  static SqlTaskThreadPool instance;

  public static SqlTaskThreadPool getInstance() {
    if (instance == null) {
      // The second check runs under the class lock, so threads racing on first use create only one
      // pool.
      synchronized (SqlTaskThreadPool.class) {
        if (instance == null) {
          instance = new SqlTaskThreadPool(Executors.newCachedThreadPool());
        }
      }
    }
    return instance;
  }
}
