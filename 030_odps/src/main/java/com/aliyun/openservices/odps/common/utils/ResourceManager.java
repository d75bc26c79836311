/*
 * Caches one message bundle per base name, loaded the first time it is asked for. Messages are
 * formatted with MessageFormat placeholders such as {0}.
 */
package com.aliyun.openservices.odps.common.utils;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Message bundles by base name (e.g. "common", from common.properties on the class path).
 */
public class ResourceManager {

  private static final Map<String, ResourceManager> instances =
      new HashMap<String, ResourceManager>();

  private ResourceBundle bundle;

  private ResourceManager(String baseName) {
    bundle = ResourceBundle.getBundle(baseName);
  }

  /**
   * Synchronized so that two threads asking for the same name load the bundle only once. The cache
   * is never emptied.
   */
  public static synchronized ResourceManager getInstance(String baseName) {
    ResourceManager manager = instances.get(baseName);
    if (manager == null) {
      manager = new ResourceManager(baseName);
      instances.put(baseName, manager);
    }
    return manager;
  }

  public String getString(String key) {
    return bundle.getString(key);
  }

  /**
   * For example, a pattern "{0} is null" with the argument "name" gives "name is null". A missing
   * key makes the bundle throw MissingResourceException.
   */
  public String getFormattedString(String key, Object... args) {
    return MessageFormat.format(getString(key), args);
  }
}
