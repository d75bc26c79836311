/*
 * Runs a graph job whose load phase is delayed past a load checkpoint time limit, then fails a
 * worker during compute. MyLoader.setup sleeps 120000 ms before loading, and main sets
 * odps.graph.load.checkpoint.limit.time to 100000. During compute, workers chosen by fail.workers
 * fail after superstep 5, but only on the first attempt. Counters record setup and compute calls
 * per worker.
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
import com.aliyun.odps.io.Tuple;

import java.io.IOException;

public class TestLoadCheckpoint {

  public static class MyVertex extends Vertex<Text, Tuple, LongWritable, LongWritable> {

    @Override
    public void setup(WorkerContext<Text, Tuple, LongWritable, LongWritable> context)
        throws IOException {
      context.getCounter("worker_setup", String.valueOf(context.getWorkerId())).increment(1);
    }

    @Override
    public void compute(ComputeContext<Text, Tuple, LongWritable, LongWritable> context,
        Iterable<LongWritable> messages) throws IOException {
      int attempt = context.getConfiguration().getInt("odps.graph.node.attempt", 0);
      // Only attempt 0 (or below) fails, from superstep 6 on, so a restarted attempt runs to the
      // maximum iteration without failing again here.
      if (attempt <= 0 && context.getSuperstep() > 5
          && FailoverUtils.isFail(context.getConfiguration(), context.getWorkerId())) {
        FailoverUtils.fail(context.getConfiguration(), METHOD.vertex_compute);
      }
      context.getCounter("worker_compute", String.valueOf(context.getWorkerId())).increment(1);
    }
  }

  public static class MyLoader extends GraphLoader<Text, Tuple, LongWritable, LongWritable> {
    private int workerId;

    @Override
    public void setup(com.aliyun.odps.conf.Configuration gconf, int workerId, TableInfo tbl)
        throws IOException {
      this.workerId = workerId;
      try {
        // Sleeps 120 seconds per loader setup; an interrupt ends the wait early and is ignored.
        Thread.sleep(120000);
      } catch (InterruptedException e) {
      }
    }

    @Override
    public void load(LongWritable recordNum, Record record,
        MutationContext<Text, Tuple, LongWritable, LongWritable> context) throws IOException {
      MyVertex vertex = new MyVertex();
      vertex.setId(new Text(workerId + "_" + recordNum.toString()));
      context.addVertexRequest(vertex);
    }
  }

  public static void main(String[] args) throws IOException {
    if (args.length < 2) {
      System.err.println("TestLoadCheckpoint <input> <Max iteration> [failWorkers]");
      System.exit(1);
    }
    GraphJob job = new GraphJob();
    job.setRuntimePartitioning(false);
    job.setGraphLoaderClass(MyLoader.class);
    job.setVertexClass(MyVertex.class);
    job.addInput(new TableInfo(args[0]));
    job.setMaxIteration(Integer.parseInt(args[1]));
    // 100000 is below the 120000 ms sleep in MyLoader.setup.
    job.setLong("odps.graph.load.checkpoint.limit.time", 100000);
    // Defaults to failing worker 0.
    String failWorkers = "0";
    if (args.length > 2) {
      failWorkers = args[2];
    }
    job.set("fail.workers", failWorkers);
    job.run();
  }
}
