/*
 * Tests recovery from a failure injected into vertex cleanup. The loader adds one vertex per
 * record, and compute counts its calls per worker; each of them also sets a configuration flag. On
 * attempt 0, every worker listed in fail.workers fails inside cleanup. Any cleanup that gets past
 * that point counts itself per worker and throws unless both flags are set.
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

import java.io.IOException;

public class TestCleanupFailover {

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
      
      // cleanup throws unless this flag and vertex.compute are both true in the configuration it
      // reads.
      context.getConfiguration().setBoolean("loader.load", true);
    }
  }

  // not change the value
  public static class MyVertex extends
      Vertex<LongWritable, LongWritable, LongWritable, LongWritable> {

    @Override
    public void compute(
        ComputeContext<LongWritable, LongWritable, LongWritable, LongWritable> context,
        Iterable<LongWritable> messages) throws IOException {
      // The counter group worker_compute holds one counter per worker id, counting compute calls.
      context.getCounter("worker_compute", String.valueOf(context.getWorkerId())).increment(1);
      context.getConfiguration().setBoolean("vertex.compute", true);
    }


    @Override
    public void cleanup(
        WorkerContext<LongWritable, LongWritable, LongWritable, LongWritable> context) throws IOException {
      Configuration conf = context.getConfiguration();
      // fail is called only by workers in fail.workers and only on attempt 0; other workers and
      // later attempts go straight on.
      if (FailoverUtils.isFail(conf, context.getWorkerId())) {
        if (FailoverUtils.whenFail(conf)) {
          // fail in cleanup on the first attempt
          FailoverUtils.fail(conf, METHOD.vertex_cleanup);
        } else {
          System.out.println("cleanup after failover");
        }
      }

      // The cleanup counter is incremented only by cleanups that get past the failure point.
      context.getCounter("worker_cleanup", String.valueOf(context.getWorkerId())).increment(1);
      if (!context.getConfiguration().getBoolean("loader.load", false) ||
          !context.getConfiguration().getBoolean("vertex.compute", false)) {
        throw new IOException("ODPS-0730001: loader.load or vertex.compute is false");
      }
    }
  }

  public static void main(String[] args) throws IOException {
    if (args.length < 2) {
      System.err.println("TestComputeFailover <input> <Max iteration> [failWorkers]");
      System.exit(1);
    }

    GraphJob job = new GraphJob();
    job.setRuntimePartitioning(false);
    job.setGraphLoaderClass(MyLoader.class);
    job.setVertexClass(MyVertex.class);
    job.addInput(new TableInfo(args[0]));

    // args[1] must parse as an int.
    job.setMaxIteration(Integer.parseInt(args[1]));

    // workers that fail on the first attempt
    String failWorkers = "0";
    // Without a third argument only worker 0 fails; for example, "0,1" makes workers 0 and 1 fail.
    if (args.length > 2) {
      failWorkers = args[2];
    }
    job.set("fail.workers", failWorkers);
    
    job.run();
  }
}
