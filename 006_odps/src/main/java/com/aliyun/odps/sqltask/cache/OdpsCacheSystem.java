/*
 * Minimal typed cache contract in which a CacheType sets the namespace of each key.
 */
package com.aliyun.odps.sqltask.cache;

public interface OdpsCacheSystem {
  public void put(String cacheKey, Object myclass, CacheType type);
  public Object get(String cacheKey, CacheType type);
}
