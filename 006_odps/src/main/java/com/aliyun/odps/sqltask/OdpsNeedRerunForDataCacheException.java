package com.aliyun.odps.sqltask;

/**
 * Exception defined for rerun sql if data cache failed.
 */
public class OdpsNeedRerunForDataCacheException extends OdpsSqlTaskException {

  /**
   * Keeps the original failure as the cause.
   */
  public OdpsNeedRerunForDataCacheException(Throwable cause) {
    super(cause);
  }
  public OdpsNeedRerunForDataCacheException(String msg) {
    super(msg);
  }
}
