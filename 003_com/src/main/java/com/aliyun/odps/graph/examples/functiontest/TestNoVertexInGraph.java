/*
 * Runs a graph job whose loader adds no vertices, so the job runs over a graph with no vertices
 * even when the input table has records. The vertex class still has to be registered, and its
 * compute does nothing.
 */
package com.aliyun.odps.graph.examples.functiontest;

import com.aliyun.odps.Record;
import com.aliyun.odps.graph.ComputeContext;
import com.aliyun.odps.graph.GraphJob;
import com.aliyun.odps.graph.GraphLoader;
import com.aliyun.odps.graph.MutationContext;
import com.aliyun.odps.graph.Vertex;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.TableInfo;

import java.io.IOException;

public class TestNoVertexInGraph {

  public static class NoVertex extends Vertex<LongWritable, LongWritable, LongWritable, LongWritable> {

    @Override
    public void compute(ComputeContext<LongWritable, LongWritable, LongWritable, LongWritable> ctx,
                        Iterable<LongWritable> messages) throws IOException {
      // Do nothing.
    }
  }

  public static class SSSPVertexReader extends GraphLoader<LongWritable, LongWritable, LongWritable, LongWritable> {

    /**
     * Every record is dropped without creating a vertex, which is what leaves the graph with no
     * vertices.
     */
    @Override
    public void load(LongWritable recordNum, Record record, MutationContext<LongWritable, LongWritable, LongWritable, LongWritable> ctx)
        throws IOException {
      // Do nothing
    }
  }

  public static void main(String[] args) throws IOException {
    if (args.length < 1) {
      System.out.println("Usage: <input>");
      System.exit(-1);
    }

    // The loader and vertex class are required by the job even though no vertex is ever created.
    GraphJob job = new GraphJob();
    job.setGraphLoaderClass(SSSPVertexReader.class);
    job.setVertexClass(NoVertex.class);
    job.addInput(new TableInfo(args[0]));

    long startTime = System.currentTimeMillis();
    job.run();
    System.out.println("Job Finished in "
        + (System.currentTimeMillis() - startTime) / 1000.0 + " seconds");

  }
}
