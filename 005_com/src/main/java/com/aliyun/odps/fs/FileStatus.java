/*
 * Holds a file's metadata in immutable fields set at construction. Only length, directory flag,
 * modification time and path have getters.
 */
package com.aliyun.odps.fs;

/**
 * Length, kind, replication, block size, modification time and path of a file.
 */
public class FileStatus {
  private final long length;
  private final boolean isDir;
  private final int blockReplication;
  private final long blockSize;
  private final long modificationTime;
  private final Path path;

  public FileStatus(long length, boolean isDir, int blockReplication, long blockSize,
                    long modificationTime, Path path) {
    this.length = length;
    this.isDir = isDir;
    this.blockReplication = blockReplication;
    this.blockSize = blockSize;
    this.modificationTime = modificationTime;
    this.path = path;
  }

  /**
   * Accepts access time, owner and group but drops them. Only the six fields of the other
   * constructor are kept.
   */
  public FileStatus(long length, boolean isDir, int blockReplication, long blockSize,
                    long modificationTime, long accessTime, String owner, String group, Path path) {
    this(length, isDir, blockReplication, blockSize, modificationTime, path);
  }

  public long getLen() {
    return length;
  }

  public boolean isDir() {
    return isDir;
  }

  public long getModificationTime() {
    return modificationTime;
  }

  public Path getPath() {
    return path;
  }
}
