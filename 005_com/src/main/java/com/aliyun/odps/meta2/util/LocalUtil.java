package com.aliyun.odps.meta2.util;

/**
 * The local folder of LOCAL mode's cluster description files: the system property
 * odps.meta.local.dir, else the working directory.
 */
public class LocalUtil {
  /**
   * This is the property's name, not the folder.
   */
  public static final String LOCAL_DIR = "odps.meta.local.dir";

  /**
   * The property is read on every call, so setting it later still takes effect.
   */
  public static String getLocalDir() {
    return System.getProperty(LOCAL_DIR, System.getProperty("user.dir"));
  }
}
