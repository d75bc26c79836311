package com.aliyun.odps.sqltask;

/**
 * Exception for rerun sql if data override failed.
 */
public class OdpsNeedRerunForDataOverride extends OdpsSqlTaskException {

  /**
   * Keeps the original failure as the cause.
   */
  public OdpsNeedRerunForDataOverride(Throwable cause) {
    super(cause);
  }
  public OdpsNeedRerunForDataOverride(String msg) {
    super(msg);
  }
}
