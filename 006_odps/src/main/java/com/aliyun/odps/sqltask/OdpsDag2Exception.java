/*
 * Task exception built from either a wrapped cause or a message.
 */
package com.aliyun.odps.sqltask;

public class OdpsDag2Exception extends OdpsSqlTaskException {

  public OdpsDag2Exception(Throwable cause) {
    super(cause);
  }
  public OdpsDag2Exception(String msg) {
    super(msg);
  }
}
