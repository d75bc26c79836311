/*
 * Runs PageRank on a graph read from a table and writes each vertex's final rank. The loader turns
 * each row into a vertex with unweighted out-edges. In each superstep a vertex sums its incoming
 * shares, updates its rank and splits that rank evenly over its edges, up to the superstep limit
 * that main stores in the configuration. Combining messages by sum is optional, since compute only
 * uses their total.
 */
package com.aliyun.odps.graph.benchmark;

import com.aliyun.odps.Record;
import com.aliyun.odps.graph.ComputeContext;
import com.aliyun.odps.graph.GraphJob;
import com.aliyun.odps.graph.GraphLoader;
import com.aliyun.odps.graph.MutationContext;
import com.aliyun.odps.graph.Vertex;
import com.aliyun.odps.graph.WorkerContext;
import com.aliyun.odps.io.DoubleWritable;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.NullWritable;
import com.aliyun.odps.io.TableInfo;

import java.io.IOException;

public class PageRankBenchmark {
  public static final String PAGERANK_MAX_SUPERSTEP = "pagerank.benchmark.max.superstep";

  public static class PageRankVertex extends Vertex<LongWritable, DoubleWritable,
      NullWritable, DoubleWritable> {

    @Override
    public void compute(
        ComputeContext<LongWritable, DoubleWritable, NullWritable, DoubleWritable> context,
        Iterable<DoubleWritable> messages) throws IOException {

      if (context.getSuperstep() == 0) {
        // Every vertex starts with an equal share, so with 4 vertices each one holds 0.25.
        setValue(new DoubleWritable(1.0 / context.getTotalNumVertices()));
      } else if (context.getSuperstep() >= 1) {
        double sum = 0;
        for (DoubleWritable msg : messages) {
          sum += msg.get();
        }
        // Damped update with factor 0.85, where the 0.15 part is spread evenly. With 4 vertices
        // and an incoming sum of 0.5, the rank is 0.0375 + 0.425 = 0.4625. The constants are float
        // literals widened to double.
        DoubleWritable vertexValue = new DoubleWritable(
            (0.15f / context.getTotalNumVertices()) + 0.85f * sum);
        setValue(vertexValue);
      }

      // A vertex keeps sending only while it has edges and the superstep is below the limit;
      // otherwise it votes to halt. With 2 edges and rank 0.25, each neighbour gets 0.125.
      if (hasEdges()
          && context.getSuperstep() < context.getConfiguration().getInt(PAGERANK_MAX_SUPERSTEP, 0) ) {
        context.sendMessageToNeighbors(this, new DoubleWritable(getValue().get()
            / getNumEdges()));
      } else {
        voteToHalt();
      }
    }

    @Override
    public void cleanup(
        WorkerContext<LongWritable, DoubleWritable, NullWritable, DoubleWritable> context)
        throws IOException {
      // Writes the id and the final rank as one output row.
      context.write(getId(), getValue());
    }

  }


  public static class PageRankVertexReader extends
      GraphLoader<LongWritable, DoubleWritable, NullWritable, DoubleWritable> {

    @Override
    public void load(
        LongWritable recordNum,
        Record record,
        MutationContext<LongWritable, DoubleWritable, NullWritable, DoubleWritable> context)
        throws IOException {
      PageRankVertex vertex = new PageRankVertex();
      vertex.setValue(new DoubleWritable(0));
      vertex.setId((LongWritable) record.get(0));
      // Column 1 holds comma-separated dest:value entries, and only the destination is kept.
      String[] edges = record.get(1).toString().split(",");
      for (int i = 0; i < edges.length; ++i) {
        String[] item = edges[i].split(":");
        vertex.addEdge(new LongWritable(Long.parseLong(item[0])),
            NullWritable.get());
      }
      context.addVertexRequest(vertex);
    }
  }

  public static void main(String[] args) throws IOException {
    if (args.length != 4) {
      System.out
          .println("Usage: <maxSuperStep> <inputTable> <outputTable> <combine|nocombine>");
      System.exit(-1);
    }

    GraphJob job = new GraphJob();
    job.setGraphLoaderClass(PageRankVertexReader.class);
    job.setVertexClass(PageRankVertex.class);
    job.setLoadingVertexResolverClass(AllowDuplicateEdgeLoadVertexResolver.class);
    job.setInt(PAGERANK_MAX_SUPERSTEP, Integer.parseInt(args[0]));
    job.addInput(new TableInfo(args[1]));
    job.addOutput(new TableInfo(args[2]));
    if (args[3].equals("combine")) {
      job.setCombinerClass(DoubleSumCombiner.class);
    } else if (!args[3].equals("nocombine")) {
      throw new IOException("invalid combine arg: " + args[3] + " choose combine or nocombine");
    }
    long startTime = System.currentTimeMillis();
    job.run();
    System.out.println("Job Finished in "
        + (System.currentTimeMillis() - startTime) / 1000.0 + " seconds");

  }
}
