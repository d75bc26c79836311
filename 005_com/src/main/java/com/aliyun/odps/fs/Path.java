package com.aliyun.odps.fs;

/**
 * A path of the distributed file system: "/"-separated names.
 */
public class Path {
  private final String path;

  public Path(String path) {
    this.path = path;
  }

  public Path(String parent, String child) {
    this(parent.endsWith("/") || child.startsWith("/") ? parent + child : parent + "/" + child);
  }

  public String getName() {
    String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    return p.substring(p.lastIndexOf('/') + 1);
  }

  @Override
  public String toString() {
    return path;
  }
}
