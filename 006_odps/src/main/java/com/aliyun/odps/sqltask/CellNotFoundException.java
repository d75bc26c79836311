/*
 * An OdpsSqlTaskException offering the usual message and cause constructor combinations, with no
 * behaviour of its own.
 */
package com.aliyun.odps.sqltask;

public class CellNotFoundException extends OdpsSqlTaskException {
  public CellNotFoundException() {
  }

  public CellNotFoundException(String msg) {
    super(msg);
  }

  public CellNotFoundException(String msg, Throwable casue) {
    super(msg, casue);
  }

  public CellNotFoundException(Throwable casue) {
    super(casue);
  }
}
