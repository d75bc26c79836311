/*
 * Unchecked exception that carries only a message.
 */
package com.aliyun.odps.compiler;

public class OdpsQlSqlTaskWrapperException extends RuntimeException {
  public OdpsQlSqlTaskWrapperException(String message) {
    super(message);
  }
}
