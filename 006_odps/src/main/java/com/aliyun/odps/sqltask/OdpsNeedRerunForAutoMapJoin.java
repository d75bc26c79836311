package com.aliyun.odps.sqltask;

/**
 * Exception defined for rerun sql if auto mapjoin failed.
 */
public class OdpsNeedRerunForAutoMapJoin extends OdpsSqlTaskException {

  /**
   * Keeps the original failure as the cause.
   */
  public OdpsNeedRerunForAutoMapJoin(Throwable cause) {
    super(cause);
  }
  public OdpsNeedRerunForAutoMapJoin(String msg) {
    super(msg);
  }
}
