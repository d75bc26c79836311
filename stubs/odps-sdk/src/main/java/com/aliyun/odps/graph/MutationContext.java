/* Stand-in for the service SDK's loading context: the job configuration and vertex add requests. */
package com.aliyun.odps.graph;

import java.io.IOException;

import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.io.Writable;
import com.aliyun.odps.io.WritableComparable;

public interface MutationContext<I extends WritableComparable, V extends Writable, E extends Writable, M extends Writable> {

  Configuration getConfiguration();

  void addVertexRequest(Vertex<I, V, E, M> vertex) throws IOException;

  /** An edge added to a vertex; the local batch host takes none, its interactive host does. */
  default void addEdgeRequest(I sourceVertexId, Edge<I, E> edge) throws IOException {
    throw new IOException("ODPS-0730001: Edge requests are not taken while loading this job");
  }
}
