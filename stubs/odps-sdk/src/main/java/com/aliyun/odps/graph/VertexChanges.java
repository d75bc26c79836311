/* Stand-in for the service SDK's mutation requests for one vertex id, handed to a VertexResolver. */
package com.aliyun.odps.graph;

import java.util.List;

import com.aliyun.odps.io.Writable;
import com.aliyun.odps.io.WritableComparable;

public interface VertexChanges<I extends WritableComparable, V extends Writable, E extends Writable, M extends Writable> {

  List<Vertex<I, V, E, M>> getAddedVertexList();

  List<Edge<I, E>> getAddedEdgeList();
}
