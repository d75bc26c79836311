/*
 * Stand-in for the service's interactive graph runtime: gathers what the workers collected and
 * formats it with the query UDF's GraphResultFormatter (@GraphAnnotation); the result's JSON is
 * the query's result text.
 */
package com.aliyun.odps.graph.udf;

import com.aliyun.odps.graph.Edge;
import com.aliyun.odps.graph.MasterComputer;
import com.aliyun.odps.graph.MasterContext;
import com.aliyun.odps.io.Writable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UDFMasterComputer extends MasterComputer {

  @Override
  public String compute(MasterContext context, List<Writable> workerValues) throws IOException {
    List<Writable> writables = new ArrayList<>();
    List<RawVertex> vertices = new ArrayList<>();
    List<Edge> edges = new ArrayList<>();
    for (Writable w : workerValues) {
      writables.addAll(((UDFWorkerValue) w).writables);
      vertices.addAll(((UDFWorkerValue) w).vertices);
      edges.addAll(((UDFWorkerValue) w).edges);
    }
    GraphResultFormatter formatter = UDFRuntime.create(
        UDFRuntime.graph(context.getConfiguration()).resultFormatter());
    CollectedResult collected = new CollectedResult() {
      public List<Writable> getCollectedWritable() {
        return writables;
      }

      public List<RawVertex> getCollectedVertices() {
        return vertices;
      }

      public List<Edge> getCollectedEdges() {
        return edges;
      }
    };
    return formatter.format(new UDFResultContext(context,
        UDFRuntime.args(context.getConfiguration())), collected).toJson();
  }
}
