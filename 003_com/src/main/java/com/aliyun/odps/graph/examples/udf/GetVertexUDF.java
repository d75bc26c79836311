/*
 * Point lookup: every vertex compares its id string with each query argument, collects itself on a
 * match, and halts, so the query finishes in one superstep; format wraps the collected vertices in
 * a GraphResult.
 */
package com.aliyun.odps.graph.examples.udf;

import com.aliyun.odps.graph.analysis.GraphResult;
import com.aliyun.odps.graph.analysis.Result;
import com.aliyun.odps.graph.udf.CollectedResult;
import com.aliyun.odps.graph.udf.GraphUDF;
import com.aliyun.odps.graph.udf.Message;
import com.aliyun.odps.graph.udf.UDFContext;
import com.aliyun.odps.graph.udf.UDFVertex;

import java.io.IOException;
import java.util.List;

public class GetVertexUDF extends GraphUDF {

  @Override
  public void process(UDFVertex vertex, UDFContext context, Iterable<Message> messages)
      throws IOException {
    List<String> args = context.getArgs();
    for (String id : args) {
      // A vertex is collected once per matching argument, so a repeated id collects it twice.
      if (vertex.getId().toString().equals(id)) {
        context.collect(vertex);
      }
    }
    vertex.voteToHalt();
  }
  
  public Result format(CollectedResult result) {
    return new GraphResult(result.getCollectedVertices());
  }

}
