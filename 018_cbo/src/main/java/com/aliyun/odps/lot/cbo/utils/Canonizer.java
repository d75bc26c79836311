/*
 * Memoizes a subclass-defined `digest` per key object in a size-bounded Guava `LoadingCache`. Keys
 * that are equal by `equals`/`hashCode` get the same cached result until the entry is evicted past
 * `capacity`, after which it is computed again.
 */
package com.aliyun.odps.lot.cbo.utils;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.ExecutionException;

public abstract class Canonizer<T> {
  private final LoadingCache<Object, T> cache;

  public Canonizer(long capacity) {
    cache = CacheBuilder.newBuilder()
        .maximumSize(capacity)
        .build(new CacheLoader<Object, T>() {
          @Override
          public T load(Object o) throws Exception {
            return digest(o);
          }
        });
  }

  protected abstract T digest(Object o);

  /**
   * Returns the cached digest, or computes and stores it on a miss; an exception thrown by
   * `digest` is rethrown wrapped in a `RuntimeException` with the original cause.
   */
  public T canonize(Object o) {
    try {
      return cache.get(o);
    } catch (ExecutionException e) {
      throw new RuntimeException(e.getCause());
    }
  }

  public void clear() {
    cache.cleanUp();
  }
}
