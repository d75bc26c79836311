/*
 * Gives each thread its own EnvSettings through a lazily created ThreadLocal.
 */
package com.aliyun.odps.sqltask.dependency;

public class EnvSettings {
  static ThreadLocal<EnvSettings> envSettingsThreadLocal = null;

  private EnvSettings() {}

  /**
   * The ThreadLocal is created once under a class lock, seeding the creating thread's value. Each
   * later call, from any thread, returns that thread's stored instance, making one if absent.
   */
  public static EnvSettings createInstence() {
    if (envSettingsThreadLocal == null) {
      synchronized (EnvSettings.class) {
        if (envSettingsThreadLocal == null) {
          envSettingsThreadLocal = new ThreadLocal<>();
          envSettingsThreadLocal.set(new EnvSettings());
        }
      }
    }
    EnvSettings envSettings = envSettingsThreadLocal.get();
    // threads other than the initializing one need their own instance
    if (envSettings == null) {
      envSettings = new EnvSettings();
      envSettingsThreadLocal.set(envSettings);
    }
    return envSettings;
  }

  public EnvSettings setUseMock(boolean use_mock) {
    return this;
  }
}
