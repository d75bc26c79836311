/*
 * Extends DataInfo with the machine and group name of a cached piece of data. The constructors
 * that leave these out set them to empty strings rather than null.
 */
package com.aliyun.odps.lot.cbo.plan.splitting;

public class CacheDataInfo extends DataInfo {
  private String machine;
  private String groupName;

  public CacheDataInfo() {
    machine = "";
    groupName = "";
  }

  public CacheDataInfo(String machine, String uri, long size) {
    super(uri, size);
    this.machine = machine;
    groupName = "";
  }

  public CacheDataInfo(String machine, String groupName, String uri, long size) {
    super(uri, size);
    this.machine = machine;
    this.groupName = groupName;
  }

  public String getMachine() {
    return machine;
  }

  public String getGroupName() {
    return groupName;
  }
}
