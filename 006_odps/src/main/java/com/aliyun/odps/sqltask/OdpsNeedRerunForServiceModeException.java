package com.aliyun.odps.sqltask;

/**
 * Exception defined for rerun sql if sync service failed.
 */

public class OdpsNeedRerunForServiceModeException extends OdpsSqlTaskException {

  /**
   * Keeps the original failure as the cause.
   */
  public OdpsNeedRerunForServiceModeException(Throwable cause) {
    super(cause);
  }
  public OdpsNeedRerunForServiceModeException(String msg) {
    super(msg);
  }
}
