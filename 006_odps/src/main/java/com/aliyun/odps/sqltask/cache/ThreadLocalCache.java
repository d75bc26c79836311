/*
 * Per-thread CacheSystem with the default 60-minute expiry. getInstance returns the calling
 * thread's own instance and creates it on first use. close drops it, so the next call on that
 * thread gets a new, empty cache.
 */
package com.aliyun.odps.sqltask.cache;

import java.io.Closeable;

public class ThreadLocalCache extends CacheSystem implements Closeable {
  private ThreadLocalCache() {

  }
  public static ThreadLocalCache getInstance() {
    return instance.get();
  }

  private static ThreadLocal<ThreadLocalCache> instance = new ThreadLocal<ThreadLocalCache>() {
    @Override
    protected ThreadLocalCache initialValue() {
      return new ThreadLocalCache();
    }
  };

  /**
   * Clears the calling thread's slot, whichever instance close is called on.
   */
  @Override
  public void close() {
    instance.remove();
  }
}
