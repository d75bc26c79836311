/*
 * Stand-in for the service SDK's graph vertex: id, value, out-edges and the halted flag; user
 * classes give compute and may override setup/cleanup, which the graph host (local.GraphRunner)
 * calls.
 */
package com.aliyun.odps.graph;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.aliyun.odps.io.Writable;
import com.aliyun.odps.io.WritableComparable;

public abstract class Vertex<I extends WritableComparable, V extends Writable, E extends Writable, M extends Writable> {

  private I id;
  private V value;
  private List<Edge<I, E>> edges;
  private boolean halted;

  public I getId() {
    return id;
  }

  public void setId(I id) {
    this.id = id;
  }

  public V getValue() {
    return value;
  }

  public void setValue(V value) {
    this.value = value;
  }

  public boolean hasEdges() {
    return edges != null && !edges.isEmpty();
  }

  public int getNumEdges() {
    return edges == null ? 0 : edges.size();
  }

  public List<Edge<I, E>> getEdges() {
    return edges;
  }

  public void addEdge(I destVertexId, E value) {
    if (edges == null) {
      edges = new ArrayList<>();
    }
    edges.add(new Edge<>(destVertexId, value));
  }

  public void voteToHalt() {
    halted = true;
  }

  public boolean isHalted() {
    return halted;
  }

  /** Called by the host when a message arrives for a halted vertex. */
  public void wakeUp() {
    halted = false;
  }

  public void setup(WorkerContext<I, V, E, M> context) throws IOException {
  }

  public abstract void compute(ComputeContext<I, V, E, M> context, Iterable<M> messages)
      throws IOException;

  public void cleanup(WorkerContext<I, V, E, M> context) throws IOException {
  }

  @Override
  public String toString() {
    return "Vertex(" + id + ", " + value + ", " + edges + ")";
  }
}
