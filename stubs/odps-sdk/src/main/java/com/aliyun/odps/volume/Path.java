/* Stand-in for the service SDK's volume file path ('/'-separated, relative to the volume partition). */
package com.aliyun.odps.volume;

public class Path implements Comparable<Path> {

  private final String path;

  public Path(String path) {
    if (path == null || path.isEmpty()) {
      throw new IllegalArgumentException("Empty path");
    }
    this.path = path;
  }

  public Path(Path parent, String child) {
    this(parent.path.endsWith("/") ? parent.path + child : parent.path + "/" + child);
  }

  public String getName() {
    String p = path.endsWith("/") && path.length() > 1 ? path.substring(0, path.length() - 1) : path;
    return p.substring(p.lastIndexOf('/') + 1);
  }

  public Path getParent() {
    int i = path.lastIndexOf('/');
    return i <= 0 ? (path.startsWith("/") && path.length() > 1 ? new Path("/") : null)
                  : new Path(path.substring(0, i));
  }

  public int compareTo(Path o) {
    return path.compareTo(o.path);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Path && path.equals(((Path) o).path);
  }

  @Override
  public int hashCode() {
    return path.hashCode();
  }

  @Override
  public String toString() {
    return path;
  }
}
