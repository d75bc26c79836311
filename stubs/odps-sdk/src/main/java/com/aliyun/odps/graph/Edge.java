/* Stand-in for the service SDK's graph edge: the destination vertex id and the edge value. */
package com.aliyun.odps.graph;

import com.aliyun.odps.io.Writable;
import com.aliyun.odps.io.WritableComparable;

public class Edge<I extends WritableComparable, E extends Writable> {

  private final I destVertexId;
  private final E value;

  public Edge(I destVertexId, E value) {
    this.destVertexId = destVertexId;
    this.value = value;
  }

  public I getDestVertexId() {
    return destVertexId;
  }

  public E getValue() {
    return value;
  }

  @Override
  public String toString() {
    return destVertexId + ":" + value;
  }
}
