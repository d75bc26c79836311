/*
 * Tests what each vertex hook writes when a failure is injected into cleanup. setup, compute and
 * cleanup each write the worker id and the node attempt number as text to the labelled outputs
 * SETUP, COMPUTE and CLEANUP. main routes each label to its own table. Worker 0 fails in cleanup
 * on attempt 0, so the rows show which attempt produced each write.
 */
package com.aliyun.odps.graph.examples.functiontest.failover;

import com.aliyun.odps.Record;
import com.aliyun.odps.graph.ComputeContext;
import com.aliyun.odps.graph.GraphJob;
import com.aliyun.odps.graph.GraphLoader;
import com.aliyun.odps.graph.MutationContext;
import com.aliyun.odps.graph.Vertex;
import com.aliyun.odps.graph.WorkerContext;
import com.aliyun.odps.graph.examples.utils.METHOD;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.io.Writable;

import java.io.IOException;

public class TestCleanupOutputFailover {

  public static class MyLoader extends
      GraphLoader<LongWritable, LongWritable, LongWritable, LongWritable> {
    @Override
    public void load(
        LongWritable recordNum,
        Record record,
        MutationContext<LongWritable, LongWritable, LongWritable, LongWritable> context)
        throws IOException {
      MyVertex vertex = new MyVertex();
      vertex.setId(recordNum);

      context.addVertexRequest(vertex);
    }
  }

  // not change the value
  public static class MyVertex extends
      Vertex<LongWritable, LongWritable, LongWritable, LongWritable> {
    
    @Override
    public void setup(
        WorkerContext<LongWritable, LongWritable, LongWritable, LongWritable> context) throws IOException {
      // The attempt falls back to 0 when odps.graph.node.attempt is unset. The label must match
      // one passed to addOutput in main.
      context.write("SETUP", new Writable[] {new Text(String.valueOf(context.getWorkerId())), 
          new Text(String.valueOf(context.getConfiguration().getInt("odps.graph.node.attempt", 0)))});
    }

    @Override
    public void compute(
        ComputeContext<LongWritable, LongWritable, LongWritable, LongWritable> context,
        Iterable<LongWritable> messages) throws IOException {
      // One COMPUTE row is written per vertex for each compute call.
      context.write("COMPUTE", new Writable[] {new Text(String.valueOf(context.getWorkerId())), 
          new Text(String.valueOf(context.getConfiguration().getInt("odps.graph.node.attempt", 0)))});
    }

    @Override
    public void cleanup(
        WorkerContext<LongWritable, LongWritable, LongWritable, LongWritable> context) throws IOException {
      // The attempt is read before the failure check, so the CLEANUP row records the attempt that
      // reached this point.
      int attempt = context.getConfiguration().getInt("odps.graph.node.attempt", 0);
      // Only worker 0 fails, and only while whenFail sees attempt 0.
      if (context.getWorkerId() == 0) {
        if (FailoverUtils.whenFail(context.getConfiguration())) {
          // In SystemException mode fail throws here, so worker 0 writes no CLEANUP row on attempt
          // 0.
          FailoverUtils.fail(context.getConfiguration(), METHOD.vertex_cleanup);
        } else {
          System.out.println("setup after failover");
        }
      }
      context.write("CLEANUP", new Writable[] {new Text(String.valueOf(context.getWorkerId())), 
          new Text(String.valueOf(attempt))});
    }
  }
  
  public static void main(String[] args) throws IOException {
    // Five arguments are read: the input table, the max iteration, and the tables for SETUP,
    // COMPUTE and CLEANUP.
    if (args.length < 5) {
      System.err.println("TestComputeOutputFailover <input> <Max iteration> <exception superstep> " 
          + "<setup_output> <compute_output> <cleanup_output>");
      System.exit(1);
    }

    GraphJob job = new GraphJob();
    job.setRuntimePartitioning(false);
    job.setGraphLoaderClass(MyLoader.class);
    job.setVertexClass(MyVertex.class);
    job.addInput(new TableInfo(args[0]));
    // Each output table is bound to a label, and context.write in the hooks selects the table by
    // that label.
    job.addOutput(new TableInfo(args[2]), "SETUP");
    job.addOutput(new TableInfo(args[3]), "COMPUTE");
    job.addOutput(new TableInfo(args[4]), "CLEANUP");

    // args[1] must parse as an int.
    job.setMaxIteration(Integer.parseInt(args[1]));

    job.run();
  }
}
