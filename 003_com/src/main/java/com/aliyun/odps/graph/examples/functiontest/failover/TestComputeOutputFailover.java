/*
 * Records which attempt number ran setup, compute and cleanup on each worker, writing rows to
 * three labelled outputs, so the tables show the stages repeated after a failure. Worker 0 fails
 * in compute at the superstep given by exception.superstep while FailoverUtils.whenFail holds; the
 * other workers only write. Each row holds the worker id and odps.graph.node.attempt, which
 * defaults to 0.
 */
package com.aliyun.odps.graph.examples.functiontest.failover;

import com.aliyun.odps.Record;
import com.aliyun.odps.conf.Configuration;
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

import java.io.IOException;

public class TestComputeOutputFailover {


  public static class MyVertex extends
      Vertex<LongWritable, LongWritable, LongWritable, LongWritable> {

    @Override
    public void setup(
        WorkerContext<LongWritable, LongWritable, LongWritable, LongWritable> context)
        throws IOException {
      // Writes one SETUP row per setup call, holding the worker id and the attempt, so worker 1 on
      // attempt 0 writes ("1", "0").
      context.write("SETUP", new Text(String.valueOf(context.getWorkerId())), new Text(String
          .valueOf(context.getConfiguration().getInt("odps.graph.node.attempt", 0))));
    }

    @Override
    public void compute(
        ComputeContext<LongWritable, LongWritable, LongWritable, LongWritable> context,
        Iterable<LongWritable> messages) throws IOException {
      Configuration conf = context.getConfiguration();
      int failver = context.getConfiguration().getInt("odps.graph.node.attempt", 0);
      // Only worker 0 takes part in the failure; the superstep key falls back to -1 when it is
      // unset.
      if (context.getWorkerId() == 0) {
        if (FailoverUtils.whenFail(conf)
            && ((context.getConfiguration().getLong(TestComputeOutputFailover.EXCEPTION_SUPERSTEP,
                -1)) == context.getSuperstep())) {
          FailoverUtils.fail(conf, METHOD.vertex_compute);
        } else {
          // Printed on every worker-0 compute that does not fail, including supersteps before the
          // chosen one.
          System.out.println("setup after failover");
        }
      }
      // One COMPUTE row per vertex per superstep, tagged with the attempt read above.
      context.write("COMPUTE", new Text(String.valueOf(context.getWorkerId())), new Text(String
          .valueOf(failver)));
    }

    @Override
    public void cleanup(
        WorkerContext<LongWritable, LongWritable, LongWritable, LongWritable> context)
        throws IOException {
      // CLEANUP rows show which attempt reached the end of the job.
      context.write("CLEANUP", new Text(String.valueOf(context.getWorkerId())), new Text(String
          .valueOf(context.getConfiguration().getInt("odps.graph.node.attempt", 0))));
    }
  }

  public static class MyLoader extends GraphLoader<LongWritable, LongWritable, LongWritable,
      LongWritable> {
    @Override
    public void load(LongWritable recordNum, Record record,
        MutationContext<LongWritable, LongWritable, LongWritable, LongWritable> context)
        throws IOException {
      MyVertex vertex = new MyVertex();
      // The record number itself is the vertex id.
      vertex.setId(recordNum);
      context.addVertexRequest(vertex);
    }
  }

  public static final String EXCEPTION_SUPERSTEP = "exception.superstep";

  public static void main(String[] args) throws IOException {
    // Requires all six arguments; the last three name the tables that receive the SETUP, COMPUTE
    // and CLEANUP rows, in that order.
    if (args.length < 6) {
      System.err
          .println("TestComputeOutputFailover <input> <Max iteration> <exception superstep> <setup_output> <compute_output> <cleanup_output>");
      System.exit(1);
    }
    GraphJob job = new GraphJob();
    job.setRuntimePartitioning(false);
    job.setGraphLoaderClass(MyLoader.class);
    job.setVertexClass(MyVertex.class);
    job.addInput(new TableInfo(args[0]));
    job.setLong(EXCEPTION_SUPERSTEP, Long.parseLong(args[2]));
    // These labels must match the names passed to context.write in MyVertex.
    job.addOutput(new TableInfo(args[3]), "SETUP");
    job.addOutput(new TableInfo(args[4]), "COMPUTE");
    job.addOutput(new TableInfo(args[5]), "CLEANUP");
    job.setMaxIteration(Integer.parseInt(args[1]));
    job.run();
  }
}
