/*
 * An InputSplit that also records the machine holding its cached blocks. needDumpMachineInfo is
 * true only when that name is non-null and non-empty.
 */
package com.aliyun.odps.lot.cbo.plan.splitting;

public class CacheInputSplit extends InputSplit {
  private String machineName;

  public CacheInputSplit(DataBlock[] blocks, String machineName) {
    super(blocks);
    this.machineName = machineName;
  }

  public boolean needDumpMachineInfo() {
    return machineName != null && !machineName.isEmpty();
  }

  public String getMachineName() {
    return machineName;
  }
}
