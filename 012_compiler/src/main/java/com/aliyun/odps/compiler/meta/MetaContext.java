package com.aliyun.odps.compiler.meta;

/**
 * A lookup of values by string key.
 */
public interface MetaContext {
  /**
   * Get the mapping value of a given key in a context
   *
   * @param key the string key
   * @return the mapping value in this context
   */
  Object get(String key);
}
