/*
 * Task exception raised with a message only; it has no cause constructor.
 */
package com.aliyun.odps.sqltask;

public class OdpsInSubqueryMeteringException extends OdpsSqlTaskException {
  public OdpsInSubqueryMeteringException(String msg) {
    super(msg);
  }
}
