/*
 * Process-wide CacheSystem whose entries expire 600 seconds (ten minutes) after being written,
 * created lazily by getInstance.
 */
package com.aliyun.odps.sqltask.cache;

public class GlobalCacheForTenMinutes extends CacheSystem {
  private GlobalCacheForTenMinutes() {
    super(10 * 60);
  }

  private static GlobalCacheForTenMinutes instance = null;
  public static GlobalCacheForTenMinutes getInstance() {
    if(instance == null) {
      synchronized (GlobalCacheForTenMinutes.class) {
        if(instance == null) {
          instance = new GlobalCacheForTenMinutes();
        }
      }
    }
    return instance;
  }
}
