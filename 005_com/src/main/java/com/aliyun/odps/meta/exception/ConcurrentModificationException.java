package com.aliyun.odps.meta.exception;

/**
 * The metadata changed (an object was dropped or replaced) while it was being loaded.
 */
public class ConcurrentModificationException extends MetaException {
  private static final long serialVersionUID = 1L;

  /**
   * Unchecked like MetaException. It is not java.util.ConcurrentModificationException, so imports
   * must name this one.
   */
  public ConcurrentModificationException(String message) {
    super(message);
  }
}
