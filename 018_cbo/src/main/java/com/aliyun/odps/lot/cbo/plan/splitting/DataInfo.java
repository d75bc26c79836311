package com.aliyun.odps.lot.cbo.plan.splitting;

/**
 * One piece of input data found by a data source: its uri, its size in bytes and the group (table
 * or partition) it belongs to.
 */
public class DataInfo {
  private String uri;
  private long size;
  /**
   * Null until setGroup; neither constructor sets it.
   */
  private String group;

  /**
   * Leaves uri and group null and size 0, to be filled by the setters.
   */
  public DataInfo() {
  }

  public DataInfo(String uri, long size) {
    this.uri = uri;
    this.size = size;
  }

  public String getUri() {
    return uri;
  }

  public void setUri(String uri) {
    this.uri = uri;
  }

  public long getSize() {
    return size;
  }

  public void setSize(long size) {
    this.size = size;
  }

  public String getGroup() {
    return group;
  }

  public void setGroup(String group) {
    this.group = group;
  }

  @Override
  public String toString() {
    // The group is left out, e.g. "/t/p/f1:1024".
    return uri + ":" + size;
  }
}
