/*
 * Finds the vertices reachable from a start vertex within a given number of hops along outgoing
 * edges. Superstep 0 sets each vertex's hop count to 0 at the start and Integer.MAX_VALUE
 * elsewhere; in every superstep a vertex takes the smallest received count plus one, and while the
 * superstep is below degree each reached vertex sends its count along all outgoing edges. collect
 * keeps only reached vertices.
 */
package com.aliyun.odps.graph.examples.udf;

import com.aliyun.odps.graph.Edge;
import com.aliyun.odps.graph.analysis.GraphResult;
import com.aliyun.odps.graph.analysis.Result;
import com.aliyun.odps.graph.udf.CollectedResult;
import com.aliyun.odps.graph.udf.GraphUDF;
import com.aliyun.odps.graph.udf.Message;
import com.aliyun.odps.graph.udf.UDFContext;
import com.aliyun.odps.graph.udf.UDFVertex;
import com.aliyun.odps.io.IntWritable;
import com.aliyun.odps.io.Text;

import java.io.IOException;
import java.util.List;

public class GetNeighborVertex extends GraphUDF {
  private Text startId;
  private int degree = 0;
  private static final Text STEPS = new Text("steps");

  @Override
  public void setup(UDFContext context) throws IOException {
    List<String> args = context.getArgs();
    if (args.size() == 2) {
      startId = new Text(args.get(0));
      // A non-numeric second argument makes parseInt throw NumberFormatException.
      degree = Integer.parseInt(args.get(1));
    } else {
      throw new IOException("The number of UDF parameters does not match!");
    }
  }

  @Override
  public void process(UDFVertex vertex, UDFContext context,
      Iterable<Message> messages) throws IOException {
    if (context.getSuperstep() == 0) {
      if (vertex.getId().equals(startId)) {
        vertex.setProperty(STEPS, new IntWritable(0));
      } else {
        vertex.setProperty(STEPS, new IntWritable(Integer.MAX_VALUE));
      }
    }

    IntWritable currentSteps = (IntWritable) vertex.getProperty(STEPS);
    for (Message msg : messages) {
      IntWritable stepFromPredecessor = (IntWritable) msg.get();
      int steps = stepFromPredecessor.get();
      // Same as steps + 1 < current; a vertex at Integer.MAX_VALUE accepts any count, while the
      // start at 0 accepts none.
      if (steps < currentSteps.get() - 1) {
        currentSteps.set(steps + 1);
      }
    }

    // With degree 2: superstep 0 sends 0 from the start, superstep 1 sets neighbours to 1 and
    // sends again, superstep 2 sets their neighbours to 2 and, as 2 is not below 2, halts.
    if (context.getSuperstep() < degree) {
      if (((IntWritable) vertex.getProperty(STEPS)).get() < Integer.MAX_VALUE) {
        if (vertex.hasEdges()) {
          List<? extends Edge> edges = vertex.getEdges();
          for (Edge e : edges) {
            Message msg = new Message();
            msg.set(vertex.getProperty(STEPS));
            context.sendMessage((Text) e.getDestVertexId(), msg);
          }
        }
      }
    } else {
      vertex.voteToHalt();
    }
  }

  @Override
  public void collect(UDFVertex vertex, UDFContext context) throws IOException {
    if (((IntWritable) vertex.getProperty(STEPS)).get() < Integer.MAX_VALUE) {
      context.collect(vertex);
    }
  }

  public Result format(CollectedResult result) {
    return new GraphResult(result.getCollectedVertices());
  }

}
