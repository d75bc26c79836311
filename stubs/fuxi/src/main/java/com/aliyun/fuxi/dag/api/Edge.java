// Stand-in for the Fuxi (cluster scheduler) DAG API class of the same name: only what 006 calls.
package com.aliyun.fuxi.dag.api;

public class Edge {
  final Vertex source;
  final Vertex destination;
  final EdgeProperty property;

  private Edge(Vertex source, Vertex destination, EdgeProperty property) {
    this.source = source;
    this.destination = destination;
    this.property = property;
  }

  public static Edge create(Vertex source, Vertex destination, EdgeProperty property) {
    return new Edge(source, destination, property);
  }
}
