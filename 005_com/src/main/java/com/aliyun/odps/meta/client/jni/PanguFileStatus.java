package com.aliyun.odps.meta.client.jni;

import com.aliyun.odps.fs.FileStatus;
import com.aliyun.odps.fs.Path;

/**
 * Status of a Pangu file or directory; a directory also tells how many files it holds.
 */
public class PanguFileStatus extends FileStatus {
  private final long fileNum;

  public PanguFileStatus(long length, boolean isDir, long modificationTime, long fileNum, Path path) {
    // Replication and block size are fixed at 3 and 64 MiB. Only length, kind, time and file count
    // come from the caller.
    super(length, isDir, 3, 64L * 1024 * 1024, modificationTime, path);
    this.fileNum = fileNum;
  }

  public long getFileNum() {
    return fileNum;
  }
}
