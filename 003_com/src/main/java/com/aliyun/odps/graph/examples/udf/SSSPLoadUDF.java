/*
 * Loader that turns each input record into a vertex with weighted outgoing edges: column 0 is the
 * vertex id and column 1 is a comma-separated list of dest:distance pairs.
 */
package com.aliyun.odps.graph.examples.udf;

import com.aliyun.odps.graph.udf.LoadContext;
import com.aliyun.odps.graph.udf.LoadUDF;
import com.aliyun.odps.graph.udf.UDFProperties;
import com.aliyun.odps.graph.udf.UDFVertex;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.io.WritableRecord;

import java.io.IOException;

public class SSSPLoadUDF extends LoadUDF {

  @Override
  public void process(LongWritable key, WritableRecord value, LoadContext context)
      throws IOException {
    UDFVertex vertex = context.createVertex();
    vertex.setId(new Text(value.get(0).toString()));
    String edges[] = value.get(1).toString().split(",");
    for (int i = 0; i < edges.length; i++) {
      UDFProperties edgeValue = context.createProperties();
      String ev[] = edges[i].split(":");
      // For "2:3,4:1" this adds edges to 2 with distance 3 and to 4 with distance 1; an entry
      // without a colon throws ArrayIndexOutOfBoundsException.
      edgeValue.setProperty(new Text("distance"), new LongWritable(Long.parseLong(ev[1])));
      vertex.addEdge(new Text(ev[0]), edgeValue);
    }
    context.addVertexRequest(vertex);
  }


}
