package com.aliyun.odps.lot.cbo.plan.splitting.impl.pangu;

/**
 * One entry of a Pangu directory listing, as the native client returns it: its name (without the
 * directory), whether it is a directory, and its size in bytes.
 */
public class EntryStatus {
  /**
   * The last path component only; a full path needs the listed directory in front.
   */
  private final String name;
  private final boolean isDir;
  private final long byteSize;

  public EntryStatus(String name, boolean isDir, long byteSize) {
    this.name = name;
    this.isDir = isDir;
    this.byteSize = byteSize;
  }

  public String getName() {
    return name;
  }

  public boolean isDir() {
    return isDir;
  }

  public long getByteSize() {
    return byteSize;
  }
}
