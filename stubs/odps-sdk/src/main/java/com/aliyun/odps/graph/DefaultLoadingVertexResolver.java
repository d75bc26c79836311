/*
 * Stand-in for the service SDK's default loading resolver: the one vertex added for an id, with
 * the edges added for it; two vertices for one id, an edge without a vertex or a repeated edge
 * is an error.
 */
package com.aliyun.odps.graph;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import com.aliyun.odps.io.Writable;
import com.aliyun.odps.io.WritableComparable;

public class DefaultLoadingVertexResolver<I extends WritableComparable, V extends Writable, E extends Writable, M extends Writable>
    extends VertexResolver<I, V, E, M> {

  @Override
  public Vertex<I, V, E, M> resolve(I vertexId, Vertex<I, V, E, M> vertex,
      VertexChanges<I, V, E, M> vertexChanges, boolean hasMessages) throws IOException {
    Vertex<I, V, E, M> v = vertex;
    if (vertexChanges != null && vertexChanges.getAddedVertexList() != null
        && !vertexChanges.getAddedVertexList().isEmpty()) {
      if (vertexChanges.getAddedVertexList().size() > 1) {
        throw new IOException("GraphLoader load duplicate vertices for id: '" + vertexId + "'");
      }
      v = vertexChanges.getAddedVertexList().get(0);
    }
    if (vertexChanges != null && vertexChanges.getAddedEdgeList() != null
        && !vertexChanges.getAddedEdgeList().isEmpty()) {
      if (v == null) {
        throw new IOException("GraphLoader add edge to vertex(Id: '" + vertexId
                              + "') that does not exist");
      }
      Set<Object> dests = new HashSet<>();
      if (v.hasEdges()) {
        for (Edge<I, E> e : v.getEdges()) {
          dests.add(e.getDestVertexId());
        }
      }
      for (Edge<I, E> e : vertexChanges.getAddedEdgeList()) {
        if (!dests.add(e.getDestVertexId())) {
          throw new IOException("GraphLoader add duplicate edge from '" + vertexId + "' to '"
                                + e.getDestVertexId() + "'");
        }
        v.addEdge(e.getDestVertexId(), e.getValue());
      }
    }
    return v;
  }
}
