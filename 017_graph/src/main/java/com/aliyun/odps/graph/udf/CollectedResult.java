/*
 * Exposes the writables, vertices and edges that a run gathers, as three lists.
 */
package com.aliyun.odps.graph.udf;

import com.aliyun.odps.graph.Edge;
import com.aliyun.odps.io.Writable;

import java.util.List;

public interface CollectedResult {

  public List<Writable> getCollectedWritable();
  
  public List<RawVertex> getCollectedVertices();
  
  public List<Edge> getCollectedEdges();
  
}
