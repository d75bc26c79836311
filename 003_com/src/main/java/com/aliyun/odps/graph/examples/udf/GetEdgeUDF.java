/*
 * Graph query that returns the edges from one vertex to another: every vertex checks the two query
 * arguments, the source vertex collects each outgoing edge whose destination matches, and all
 * vertices halt after the first step. The Formatter registered on the class turns the collected
 * edges into a TextResult through format.
 */
package com.aliyun.odps.graph.examples.udf;

import com.aliyun.odps.graph.Edge;
import com.aliyun.odps.graph.analysis.Result;
import com.aliyun.odps.graph.analysis.TextResult;
import com.aliyun.odps.graph.udf.CollectedResult;
import com.aliyun.odps.graph.udf.GraphAnnotation;
import com.aliyun.odps.graph.udf.GraphResultFormatter;
import com.aliyun.odps.graph.udf.GraphUDF;
import com.aliyun.odps.graph.udf.Message;
import com.aliyun.odps.graph.udf.UDFContext;
import com.aliyun.odps.graph.udf.UDFResultContext;
import com.aliyun.odps.graph.udf.UDFVertex;
import com.aliyun.odps.io.Text;

import java.io.IOException;
import java.util.List;

@GraphAnnotation(resultFormatter = GetEdgeUDF.Formatter.class)
public class GetEdgeUDF extends GraphUDF {

  /** Formats the query's result with {@link #format(CollectedResult)}. */
  public static class Formatter extends GraphResultFormatter {
    @Override
    public Result format(UDFResultContext context, CollectedResult collectedResults) {
      // format reads no instance state, so a fresh instance is enough to build the result.
      return new GetEdgeUDF().format(collectedResults);
    }
  }

  @Override
  public void process(UDFVertex vertex, UDFContext context, Iterable<Message> messages)
      throws IOException {
    List<String> args = context.getArgs();
    // Exactly two arguments (source id, destination id) are required; any other count throws at
    // every vertex.
    if (args.size() == 2) {
      Text startId = new Text(args.get(0));
      Text destId = new Text(args.get(1));
      
      // 判断哪一条边满足条件，如果有则收集
      if (vertex.getId().equals(startId) && vertex.hasEdges()) {
        List<? extends Edge> edges = vertex.getEdges();
        for (Edge edge : edges) {
          // Parallel edges to the same destination are each collected.
          if (edge.getDestVertexId().equals(destId)) {
            context.collect(edge);
          }
        }
      }

      // Halting unconditionally ends the query after one superstep.
      vertex.voteToHalt();
    } else {
      throw new IOException("The number of UDF parameters does not match!");
    }
  }

  public Result format(CollectedResult result) {
    TextResult ret = null;
    List<Edge> edges = result.getCollectedEdges();
    // Two edges give their toString forms each followed by a newline, trailing one included; no
    // edges gives the fixed not-found text.
    if (edges.size() > 0) {
      StringBuffer sb = new StringBuffer();
      for (Edge i : edges) {
        sb.append(i.toString());
        sb.append('\n');
      }
      ret = new TextResult(sb.toString());
    } else {
      ret = new TextResult("edge not found");
    }
    return ret;
  }

}
