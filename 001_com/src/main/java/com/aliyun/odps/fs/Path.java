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
    // Adds a slash only when neither side has one: ("a","b") and ("a/","b") both give "a/b". When
    // both have one, "a/" and "/b" give "a//b".
    this(parent.endsWith("/") || child.startsWith("/") ? parent + child : parent + "/" + child);
  }

  public String getName() {
    // Ignores a trailing slash: "/a/b/" gives "b".
    String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    return p.substring(p.lastIndexOf('/') + 1);
  }

  /**
   * The path without its last name, or null for the root.
   */
  public Path getParent() {
    String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    int slash = p.lastIndexOf('/');
    // Returns null for a path with no slash, such as "a". It also returns null for "/", which
    // becomes "" after trimming.
    if (slash < 0 || p.isEmpty()) {
      return null;
    }
    // "/a" gives "/", and "/a/b" gives "/a".
    return new Path(slash == 0 ? "/" : p.substring(0, slash));
  }

  @Override
  public String toString() {
    return path;
  }
}
