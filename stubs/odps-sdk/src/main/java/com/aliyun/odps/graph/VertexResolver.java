/* Stand-in for the service SDK's vertex resolver: decides the vertex of an id from the mutation requests (and messages) it got. */
package com.aliyun.odps.graph;

import java.io.IOException;

import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.io.Writable;
import com.aliyun.odps.io.WritableComparable;

public abstract class VertexResolver<I extends WritableComparable, V extends Writable, E extends Writable, M extends Writable> {

  public void configure(Configuration conf) throws IOException {
  }

  public abstract Vertex<I, V, E, M> resolve(I vertexId, Vertex<I, V, E, M> vertex,
      VertexChanges<I, V, E, M> vertexChanges, boolean hasMessages) throws IOException;
}
