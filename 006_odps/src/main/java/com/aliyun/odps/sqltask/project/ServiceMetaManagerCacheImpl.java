/*
 * Caches service meta reads for the whole process. A lazily created singleton wraps a
 * ServiceMetaManagerImpl and routes each read through CacheExecutor under the "SERVER" scope with
 * its own CacheType, passing a lambda that calls the uncached implementation.
 */
package com.aliyun.odps.sqltask.project;

import com.aliyun.odps.sqltask.cache.CacheExecutor;
import com.aliyun.odps.sqltask.cache.CacheType;
import com.aliyun.odps.sqltask.cache.GlobalCacheSystem;

public class ServiceMetaManagerCacheImpl implements ServiceMetaManager {
  private static ServiceMetaManagerCacheImpl instance = null;

  private ServiceMetaManagerCacheImpl() {
  }

  /**
   * Uses double-checked creation: the lock is taken only while instance is still null, so later
   * calls return without locking.
   */
  public static ServiceMetaManager getInstance() {
    if (instance == null) {
      synchronized (ServiceMetaManagerCacheImpl.class) {
        if (instance == null) {
          instance = new ServiceMetaManagerCacheImpl();
        }
      }
    }
    return instance;
  }

  ServiceMetaManagerImpl impl = new ServiceMetaManagerImpl();

  @Override
  public JobSettingMeta readJobSetting() {
    return CacheExecutor.get(
        GlobalCacheSystem.getInstance(),
        "SERVER",
        CacheType.JOB_SETTING,
        () -> impl.readJobSetting());
  }

  @Override
  public ProjectMetaTemplate getProjectMetaTemplate() {
    return CacheExecutor.get(
        GlobalCacheSystem.getInstance(),
        "SERVER",
        CacheType.PROJECT_META_TEMPLATE,
        () -> impl.getProjectMetaTemplate());
  }

  @Override
  public ProjectProperiesConfig readProjectPropertySchema() {

    return CacheExecutor.get(
        GlobalCacheSystem.getInstance(),
        "SERVER",
        CacheType.PROJECT_PROPERTY_SCHEMA,
        () -> impl.readProjectPropertySchema());
  }


  @Override
  public String getEncodedPrivateKey() {
    return CacheExecutor.get(
        GlobalCacheSystem.getInstance(),
        "SERVER",
        CacheType.ENCODED_PRIVATE_KEY,
        () -> impl.getEncodedPrivateKey());
  }

  @Override
  public void putEncodedPrivateKey(String key) {
    // The write goes straight to the meta system; this method does not touch the
    // ENCODED_PRIVATE_KEY cache entry.
    impl.putEncodedPrivateKey(key);

  }


}
