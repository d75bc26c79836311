// Stand-in for the Fuxi (cluster scheduler) DAG API class of the same name: only what 006 calls.
package com.aliyun.fuxi.dag.api;

import com.aliyun.fuxi.common.Configuration;
import com.aliyun.fuxi.dag.api.records.DagProtos;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DAG {
  private final String user;
  private final String name;
  private final Map<String, Vertex> vertices = new LinkedHashMap<>();
  private final List<Edge> edges = new ArrayList<>();
  private final Map<String, String> conf = new LinkedHashMap<>();

  private DAG(String user, String name) {
    this.user = user;
    this.name = name;
  }

  public static DAG create(String user, String name) {
    return new DAG(user, name);
  }

  public DAG addVertex(Vertex vertex) {
    if (vertices.containsKey(vertex.getName())) {
      throw new IllegalArgumentException("Vertex " + vertex.getName() + " already defined");
    }
    vertices.put(vertex.getName(), vertex);
    return this;
  }

  public Vertex getVertex(String name) {
    return vertices.get(name);
  }

  public List<Vertex> getVertices() {
    return new ArrayList<>(vertices.values());
  }

  public DAG addEdge(Edge edge) {
    if (vertices.get(edge.source.getName()) != edge.source
        || vertices.get(edge.destination.getName()) != edge.destination) {
      throw new IllegalArgumentException("Edge ends must be vertices of the DAG");
    }
    for (Edge e : edges) {
      if (e.source == edge.source && e.destination == edge.destination) {
        throw new IllegalArgumentException("Edge " + edge.source.getName() + " -> "
            + edge.destination.getName() + " already defined");
      }
    }
    edges.add(edge);
    return this;
  }

  public DAG setConf(String key, String value) {
    conf.put(key, value);
    return this;
  }

  /** The plan of the DAG with the application master's configuration (the other arguments are unused). */
  public DagProtos.DagPlan createDag(Configuration amConf, Object credentials, Object localResources,
                                     boolean verify, Object extra) {
    DagProtos.DagPlan.Builder plan = DagProtos.DagPlan.newBuilder(name, user);
    plan.section("dag", conf);
    if (amConf != null) {
      plan.section("am", amConf.getValues());
    }
    for (Vertex v : vertices.values()) {
      Map<String, String> desc = new LinkedHashMap<>(v.getConf());
      desc.put("processor", v.getProcessor().getName());
      desc.put("parallelism", String.valueOf(v.getParallelism()));
      desc.put("control", String.valueOf(v.isControlVertex()));
      if (v.getResource() != null) {
        v.getResource().getAmounts().forEach((k, n) -> desc.put("resource." + k, String.valueOf(n)));
      }
      if (v.getVertexManagerPlugin() != null) {
        desc.put("vertex.manager", v.getVertexManagerPlugin().getName());
        v.getVertexManagerPlugin().getConf().getValues().forEach((k, n) -> desc.put("vertex.manager." + k, n));
      }
      plan.section("vertex " + v.getName(), desc);
    }
    for (Edge e : edges) {
      Map<String, String> desc = new LinkedHashMap<>();
      desc.put("movement", e.property.dataMovement.name());
      desc.put("source", e.property.dataSource.name());
      desc.put("scheduling", e.property.scheduling.name());
      desc.put("output", e.property.output.getName());
      desc.put("input", e.property.input.getName());
      plan.section("edge " + e.source.getName() + " " + e.destination.getName(), desc);
    }
    return plan.build();
  }
}
