package com.aliyun.odps.lot.cbo.plan.splitting.disruptor;

/**
 * The data group event of the disruptor pipeline: a data source's group (table or partition) and
 * the location its paths are explored from. The ring buffer reuses its slots.
 */
public class DataGroupEvent {
  /**
   * A reused slot keeps the previous event's group and uri until both are set again.
   */
  private String group;
  private String uri;

  public String getGroup() {
    return group;
  }

  public void setGroup(String group) {
    this.group = group;
  }

  public String getUri() {
    return uri;
  }

  public void setUri(String uri) {
    this.uri = uri;
  }
}
