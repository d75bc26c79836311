/*
 * Read-through helper: it looks up a key under a cache type, and on a miss logs it, computes the
 * value with the supplier and stores it.
 */
package com.aliyun.odps.sqltask.cache;

import com.aliyun.odps.sqltask.logging.Logger;
import com.aliyun.odps.sqltask.logging.SqlTaskLogger;

import java.util.function.Supplier;

public class CacheExecutor {
  public static <R> R get(OdpsCacheSystem cache, String key, CacheType cacheType, Supplier<R> updateMethod) {
    R ret = (R) cache.get(key, cacheType);
    Logger logger = SqlTaskLogger.getLogger();
    if (ret != null) {
      return ret;
    }
    logger.info(cacheType + " - " + key + " not hit");

    R getresult = updateMethod.get();
    // A null result is not stored, so the supplier runs again on the next lookup of the same key.
    if (getresult != null) {
      cache.put(key, getresult, cacheType);
    }
    return getresult;
  }
}
