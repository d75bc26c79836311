/*
 * Process-wide CacheSystem whose entries expire 60 seconds after being written, created lazily by
 * getInstance.
 */
package com.aliyun.odps.sqltask.cache;

public class SingletonSharedCache  extends CacheSystem {
  private SingletonSharedCache() {
    super(60);

  }
  private static SingletonSharedCache instance = null;
  public static SingletonSharedCache getInstance() {
    if(instance == null) {
      synchronized (SingletonSharedCache.class) {
        if(instance == null) {
          instance = new SingletonSharedCache();
        }
      }
    }
    return instance;
  }

}
