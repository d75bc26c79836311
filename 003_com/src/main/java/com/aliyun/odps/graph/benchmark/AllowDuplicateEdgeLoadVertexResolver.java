/*
 * Builds each vertex during graph loading from the requests gathered for its id: the single added
 * vertex is taken first, then every added edge is attached to it. resolve ignores the vertex and
 * message flag it is given, so the result depends only on the pending changes. More than one added
 * vertex for an id, or added edges with no vertex, stop loading with an IOException.
 */
package com.aliyun.odps.graph.benchmark;

import com.aliyun.odps.graph.Edge;
import com.aliyun.odps.graph.Vertex;
import com.aliyun.odps.graph.VertexChanges;
import com.aliyun.odps.graph.VertexResolver;
import com.aliyun.odps.io.Writable;
import com.aliyun.odps.io.WritableComparable;

import java.io.IOException;
import java.util.List;

public class AllowDuplicateEdgeLoadVertexResolver<I extends WritableComparable, V extends Writable, E extends Writable, M extends Writable>
    extends VertexResolver<I, V, E, M> {

  @Override
  public Vertex<I, V, E, M> resolve(I vertexId, Vertex<I, V, E, M> vertex,
      VertexChanges<I, V, E, M> vertexChanges, boolean hasMessages)
      throws IOException {
    Vertex<I, V, E, M> combinedVertex = addVertexIfDesired(vertexId,
        vertexChanges);
    addEdges(vertexId, combinedVertex, vertexChanges);
    return combinedVertex;
  }

  protected Vertex<I, V, E, M> addVertexIfDesired(I vertexId,
      VertexChanges<I, V, E, M> vertexChanges) throws IOException {
    // Stays null when nothing was added for this id, so an id that only received messages or
    // nothing at all resolves to no vertex.
    Vertex<I, V, E, M> vertex = null;
    if ( vertexChanges != null &&
            vertexChanges.getAddedVertexList() != null &&
            !vertexChanges.getAddedVertexList().isEmpty() ) {
      if (vertexChanges.getAddedVertexList().size() > 1) {
        throw new IOException("GraphLoader load duplicate vertices for id: '"
            + vertexId + "'");
      }
      vertex = vertexChanges.getAddedVertexList().get(0);
    }
    return vertex;
  }

  protected void addEdges(I vertexId, Vertex<I, V, E, M> vertex,
      VertexChanges<I, V, E, M> vertexChanges) throws IOException {
    if (vertexChanges != null && vertexChanges.getAddedEdgeList() != null &&
            !vertexChanges.getAddedEdgeList().isEmpty()) {
      if (vertex == null) {
        throw new IOException("GraphLoader add edge to vertex(Id: '"+vertexId+"') that does not exist");
      }
      // Each edge is passed to addEdge in turn, and nothing here filters repeated destinations.
      // The raw cast lets the list be read as edges of this vertex's id and value types.
      for (Edge<I, E> edge : (List<Edge<I, E>>) (List) vertexChanges.getAddedEdgeList()) {
        vertex.addEdge(edge.getDestVertexId(), edge.getValue());
      }
    }
  }
}
