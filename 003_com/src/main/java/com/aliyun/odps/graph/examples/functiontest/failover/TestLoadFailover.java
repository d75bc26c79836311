/*
 * Runs a graph job in which chosen workers fail inside GraphLoader.load, and vertex setup is
 * accepted only on a retried attempt. For workers in fail.workers, MyLoader calls
 * FailoverUtils.fail on each record while whenFail holds, and otherwise loads normally. Each
 * vertex gets the id workerId_recordNum. MyVertex.setup throws unless odps.graph.node.attempt is
 * above 0, and counters track setup and compute calls per worker.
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

public class TestLoadFailover {


  public static class MyVertex extends Vertex<Text, Tuple, LongWritable, LongWritable> {

    @Override
    public void setup(WorkerContext<Text, Tuple, LongWritable, LongWritable> context)
        throws IOException {
      // Attempt 0 always throws here, so each worker's setup must run on a retried attempt, such
      // as 1, to be counted.
      if (context.getConfiguration().getInt("odps.graph.node.attempt", 0) <= 0) {
        throw new IOException("ODPS-0730001: setup called not after failover");
      }
      context.getCounter("worker_setup", String.valueOf(context.getWorkerId())).increment(1);
    }

    @Override
    public void compute(ComputeContext<Text, Tuple, LongWritable, LongWritable> context,
        Iterable<LongWritable> messages) throws IOException {
      context.getCounter("worker_compute", String.valueOf(context.getWorkerId())).increment(1);
    }
  }

  public static class MyLoader extends GraphLoader<Text, Tuple, LongWritable, LongWritable> {
    private int workerId;
    private com.aliyun.odps.conf.Configuration conf;

    @Override
    public void setup(com.aliyun.odps.conf.Configuration gconf, int workerId, TableInfo tbl)
        throws IOException {
      this.workerId = workerId;
      this.conf = gconf;
    }

    @Override
    public void load(LongWritable recordNum, Record record,
        MutationContext<Text, Tuple, LongWritable, LongWritable> context) throws IOException {
      // The check runs before each record is added, so a chosen worker reaches FailoverUtils.fail
      // on its first record while whenFail holds.
      if (FailoverUtils.isFail(conf, workerId)) {
        if (FailoverUtils.whenFail(conf)) {
          FailoverUtils.fail(conf, METHOD.graphloader_load);
        } else {
          System.out.println("load after failover");
        }
      }
      MyVertex vertex = new MyVertex();
      // Worker 0 with record 3 gives the id "0_3".
      vertex.setId(new Text(workerId + "_" + recordNum.toString()));
      context.addVertexRequest(vertex);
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
    job.setMaxIteration(Integer.parseInt(args[1]));
    // Worker 0 fails unless a third argument names other workers.
    String failWorkers = "0";
    if (args.length > 2) {
      failWorkers = args[2];
    }
    job.set("fail.workers", failWorkers);
    job.run();
  }
}
