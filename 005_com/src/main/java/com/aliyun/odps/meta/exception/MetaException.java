package com.aliyun.odps.meta.exception;

/**
 * Unchecked failure of a metadata lookup or update.
 */
public class MetaException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public MetaException(String message) {
    super(message);
  }

  /**
   * The message becomes the cause's toString().
   */
  public MetaException(Throwable cause) {
    super(cause);
  }

  public MetaException(String message, Throwable cause) {
    super(message, cause);
  }
}
