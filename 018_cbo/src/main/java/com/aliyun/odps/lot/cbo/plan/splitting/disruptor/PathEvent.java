package com.aliyun.odps.lot.cbo.plan.splitting.disruptor;

/**
 * The path event of the disruptor pipeline: a directory or file still to be explored and the data
 * group it counts toward. The ring buffer reuses its slots, so both fields can be set again.
 */
public class PathEvent {
  private String path;
  private DataGroup group;

  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public DataGroup getGroup() {
    return group;
  }

  public void setGroup(DataGroup group) {
    this.group = group;
  }

  @Override
  public String toString() {
    // Only the path; the group is not part of the text.
    return path;
  }
}
