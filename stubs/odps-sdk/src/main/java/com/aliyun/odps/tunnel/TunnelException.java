/* Stand-in for the service SDK's tunnel (bulk data transfer) exception. */
package com.aliyun.odps.tunnel;

import com.aliyun.odps.OdpsException;

public class TunnelException extends OdpsException {

  public TunnelException(String message) {
    super(message);
  }

  public TunnelException(String message, Throwable cause) {
    super(message, cause);
  }

  public TunnelException(String errorCode, String message) {
    super(message, null, errorCode);
  }
}
