package com.aliyun.odps.meta2.client.meta;

import com.aliyun.odps.fs.FileStatus;

/**
 * Access to file sizes and listings by storage location.
 */
public interface PanguClient {
  /**
   * Returns the total size of the data located in the given location.
   */
  long getSize(String location);

  /**
   * Returns the FileStatus objects of the files located in the given location.
   */
  Iterable<FileStatus> listFiles(String location);

  void close();
}
