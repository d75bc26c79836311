/*
 * Resolves vertex id conflicts during loading by returning the first vertex added for that id. It
 * ignores the existing vertex, any later additions and whether messages are pending. It expects at
 * least one added vertex for the id.
 */
package com.aliyun.odps.graph.examples.functiontest;

import com.aliyun.odps.graph.Vertex;
import com.aliyun.odps.graph.VertexChanges;
import com.aliyun.odps.graph.VertexResolver;
import com.aliyun.odps.io.Writable;
import com.aliyun.odps.io.WritableComparable;

import java.io.IOException;

public class TestReaderVertexResolver<I extends WritableComparable, V extends Writable, E extends Writable, M extends Writable>
    extends VertexResolver<I, V, E, M> {

  @Override
  public Vertex<I, V, E, M> resolve(I vertexId, Vertex<I, V, E, M> v,
      VertexChanges<I, V, E, M> changes, boolean hasMessages)
      throws IOException {
    return changes.getAddedVertexList().get(0);
  }

}
