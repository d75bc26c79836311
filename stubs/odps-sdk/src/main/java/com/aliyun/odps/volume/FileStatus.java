/* Stand-in for the service SDK's volume file status: path, length, folder flag, modification time. */
package com.aliyun.odps.volume;

public class FileStatus {
  private final Path path;
  private final long length;
  private final boolean dir;
  private final long modificationTime;

  public FileStatus(Path path, long length, boolean dir, long modificationTime) {
    this.path = path;
    this.length = length;
    this.dir = dir;
    this.modificationTime = modificationTime;
  }

  public Path getPath() {
    return path;
  }

  public long getLen() {
    return length;
  }

  public boolean isDir() {
    return dir;
  }
}
