/*
 * A MetaException subtype that only forwards its message to the parent constructor.
 */
package com.aliyun.odps.meta.exception;

public class NoSuchObjectException extends MetaException {
  public NoSuchObjectException(String message) {
    super(message);
  }
}
