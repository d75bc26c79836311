/*
 * Task exception with empty, message and cause constructors and no behaviour of its own.
 */
package com.aliyun.odps.sqltask;

public class OdpsSqlTaskFallbackException extends OdpsSqlTaskException {
  public OdpsSqlTaskFallbackException() {
    super();
  }

  public OdpsSqlTaskFallbackException(String msg) {
    super(msg);
  }

  public OdpsSqlTaskFallbackException(Throwable casue) {
    super(casue);
  }
}
