/*
 * Holds an index id, a Range boundary and a list of file paths, built through create; EMPTY is a
 * shared instance with none of them set.
 */
package com.aliyun.odps.lot.cbo.rel;

import com.aliyun.odps.lot.cbo.exec.Range;

import java.util.List;

public class RelBoundary {
  
  /**
   * Uses the no-argument constructor, so indexId is 0 and boundary and filePaths are null.
   */
  public static final RelBoundary EMPTY = new RelBoundary();

  private int indexId;
  private Range boundary;
  private List<String> filePaths;

  protected RelBoundary() {
  }

  protected RelBoundary(int indexId, Range boundary, List<String> filePaths) {
    this.indexId = indexId;
    this.boundary = boundary;
    this.filePaths = filePaths;
  }

  public static RelBoundary create(int indexId, Range boundary, List<String> filePaths) {
    return new RelBoundary(indexId, boundary, filePaths);
  }

  public int getIndexId() {
    return indexId;
  }

  public Range getBoundary() {
    return boundary;
  }

  public List<String> getFilePaths() {
    return filePaths;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("indexId:").append(indexId);
    sb.append(" boundary:").append(boundary);
    // The path list follows the boundary with no label or separator; a null list prints as null.
    sb.append(filePaths);
    return sb.toString();
  }
}
