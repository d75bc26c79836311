/*
 * Finds the vertices that reach a start vertex within a given number of hops by walking edges
 * backwards. Superstep 0 sets the hop count (0 at the start, Integer.MAX_VALUE elsewhere) and
 * sends each vertex's id along its outgoing edges; superstep 1 stores the senders as the vertex's
 * predecessors; from then on reached vertices send their hop count to those predecessors, which
 * keep the smallest count plus one. collect keeps only reached vertices.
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
import com.aliyun.odps.io.MapWritable;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.io.Writable;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class GetIncomingNeighborVertex extends GraphUDF {
  /**
   * Both set in setup from the two query arguments; degree is parsed with Integer.parseInt, so a
   * non-numeric value throws NumberFormatException.
   */
  private Text startId;
  private int degree = 0;
  private static final Text INCOMING_EDGES = new Text("incomingEdges");
  private static final Text STEPS = new Text("steps");

  @Override
  public void setup(UDFContext context) throws IOException {
    List<String> args = context.getArgs();
    if (args.size() == 2) {
      startId = new Text(args.get(0));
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
      if (vertex.hasEdges()) {
        List<? extends Edge> edges = vertex.getEdges();
        for (Edge e : edges) {
          Message msg = new Message();
          msg.set(vertex.getId());
          context.sendMessage((Text) e.getDestVertexId(), msg);
        }
      }
    } else if (context.getSuperstep() == 1) {
      MapWritable incomingEdges = new MapWritable();
      for (Message msg : messages) {
        // Keys are predecessor ids and values are empty, so the map acts as a set and parallel
        // edges from one predecessor give a single key.
        incomingEdges.put(msg.get(), new Text());
      }
      vertex.setProperty(INCOMING_EDGES, incomingEdges);
    }

    if (context.getSuperstep() > 1) {
      IntWritable currentSteps = (IntWritable) vertex.getProperty(STEPS);
      for (Message msg : messages) {
        IntWritable stepFromPredecessor = (IntWritable) msg.get();
        int steps = stepFromPredecessor.get();
        // Equivalent to steps + 1 < current; a vertex still at Integer.MAX_VALUE accepts any
        // received count.
        if (steps < currentSteps.get() - 1) {
          currentSteps.set(steps + 1);
        }
      }
    }

    if (context.getSuperstep() >= 1) {
      // With degree 1, superstep 1 sends 0 from the start, superstep 2 sets its predecessors to 1
      // and, as 2 - 1 is not below 1, halts; degree 0 halts at superstep 1, leaving only the start
      // vertex.
      if (context.getSuperstep() - 1 < degree) {
        if (((IntWritable) vertex.getProperty(STEPS)).get() < Integer.MAX_VALUE) {
          MapWritable incomingEdges = (MapWritable) vertex
              .getProperty(INCOMING_EDGES);
          if (incomingEdges.size() > 0) {
            Iterator<Writable> i = incomingEdges.keySet().iterator();
            while (i.hasNext()) {
              Message msg = new Message();
              msg.set(vertex.getProperty(STEPS));
              context.sendMessage((Text) i.next(), msg);
            }
          }
        }
      } else {
        vertex.voteToHalt();
      }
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
