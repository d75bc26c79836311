/*
 * Task exception holding another task exception, returned by getInstance; it sets no message or
 * cause of its own.
 */
package com.aliyun.odps.sqltask;

public class OdpsSessionException extends OdpsSqlTaskException {
  private OdpsSqlTaskException instance;

  public OdpsSessionException(OdpsSqlTaskException ex) {
    instance = ex;
  }

  public OdpsSqlTaskException getInstance() {
    return instance;
  }
}
