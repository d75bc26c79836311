package com.aliyun.odps.meta2.model;

/**
 * A model that a fuller copy of itself, loaded later, can fill in place.
 */
public interface Updatable<T> {
  /**
   * Fills this model in place from other. isLoaded tells whether it already holds the loaded
   * values.
   */
  void update(T other);

  boolean isLoaded();
}
