package com.aliyun.odps.lot.cbo.plan.splitting.disruptor;

/**
 * The data info event of the disruptor pipeline; the ring buffer reuses its slots, so every field
 * can be set again.
 */
public class DataInfo extends com.aliyun.odps.lot.cbo.plan.splitting.DataInfo {

  /**
   * Adds nothing; it gives the pipeline's event its own type with the inherited fields.
   */
  public DataInfo() {
  }

  public DataInfo(String uri, long size) {
    super(uri, size);
  }
}
