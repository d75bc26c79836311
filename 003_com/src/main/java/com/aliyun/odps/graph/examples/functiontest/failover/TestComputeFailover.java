/*
 * Runs a graph job whose loader and vertex pass configuration flags and messages between stages,
 * and checks them after a worker restarts. MyLoader sets loader.setup and loader.load in the job
 * configuration. MyVertex.setup requires both flags and sets vertex.setup, and compute requires
 * all three, so setup must follow loading and compute must follow setup. Each superstep every
 * vertex sends the values 0, 1 and 2 to itself and aggregates its own id, so from superstep 1 on
 * it must receive exactly three messages. Workers named in fail.workers fail at
 * exception.superstep, and on the later run they compare the received messages and stored vertex
 * value through FailoverUtils.
 */
package com.aliyun.odps.graph.examples.functiontest.failover;

import com.aliyun.odps.Record;
import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.graph.Aggregator;
import com.aliyun.odps.graph.ComputeContext;
import com.aliyun.odps.graph.GraphJob;
import com.aliyun.odps.graph.GraphLoader;
import com.aliyun.odps.graph.MutationContext;
import com.aliyun.odps.graph.Vertex;
import com.aliyun.odps.graph.WorkerContext;
import com.aliyun.odps.graph.examples.utils.METHOD;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.MapWritable;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.io.Tuple;
import com.aliyun.odps.io.Writable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.lang.exception.ExceptionUtils;

public class TestComputeFailover {
  /**
   * Counts, per worker id, how often vertex ids with that prefix are aggregated. terminate always
   * returns false, so the job stops only at the maximum iteration.
   */
  public static class MyAggregator extends Aggregator<MapWritable> {

    @Override
    public MapWritable createInitialValue(WorkerContext context) throws IOException {
      return new MapWritable();
    }

    @Override
    public void aggregate(MapWritable value, Object item) throws IOException {
      String tempStr = ((Text) item).toString();
      String[] splits = tempStr.split("_");
      // Ids have the form "workerId_recordNum", so the item "3_12" gives key 3; a non-numeric
      // prefix makes parseLong throw NumberFormatException.
      LongWritable key = new LongWritable(Long.parseLong(splits[0]));
      LongWritable map_value = (LongWritable) value.get(key);
      // The first time a key is seen it stores 0, and each later item adds 1, so the items "3_0",
      // "3_1" and "3_2" leave 3 -> 2.
      if (map_value == null) {
        value.put(key, new LongWritable(0));
      } else {
        LongWritable newValue = new LongWritable(map_value.get() + 1);
        // Updates the stored LongWritable in place, so no new put is needed.
        map_value.set(newValue.get());
      }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void merge(MapWritable ret, MapWritable value) throws IOException {
      // Adds each per-worker count from value into ret, so ret {3->2} merged with {3->1, 4->0}
      // gives {3->3, 4->0}; keys missing from ret are inserted with value's object.
      for (Writable key : value.keySet()) {
        LongWritable tempWrite = (LongWritable) ret.get(key);
        if (tempWrite == null) {
          ret.put(key, value.get(key));
        } else {
          LongWritable newValue =
              new LongWritable(tempWrite.get() + ((LongWritable) value.get(key)).get());
          tempWrite.set(newValue.get());
        }
      }

    }

    @Override
    public boolean terminate(WorkerContext context, MapWritable ret) throws IOException {
      return false;
    }

  };

  public static class MyVertex extends Vertex<Text, Tuple, LongWritable, LongWritable> {

    @Override
    @SuppressWarnings("deprecation")
    public void setup(WorkerContext<Text, Tuple, LongWritable, LongWritable> context)
        throws IOException {
      // One increment per setup call, grouped by worker id.
      context.getCounter("worker_setup", String.valueOf(context.getWorkerId())).increment(1);
      // Both flags are set by MyLoader in this configuration; if loading has not run on it, setup
      // fails with the ODPS-0730001 code.
      if (!context.getConfiguration().getBoolean("loader.setup", false)
          || !context.getConfiguration().getBoolean("loader.load", false)) {
        throw new IOException("ODPS-0730001: load.setup or loader.load is false");
      }
      context.getConfiguration().setBoolean("vertex.setup", true);
    }

    @Override
    public void compute(ComputeContext<Text, Tuple, LongWritable, LongWritable> context,
        Iterable<LongWritable> messages) throws IOException {
      // Copies each message into a fresh LongWritable, so the list keeps the values apart from the
      // objects the iterator returns.
      ArrayList<LongWritable> rcvMsg = new ArrayList<LongWritable>();
      Iterator<LongWritable> itor = messages.iterator();
      while (itor.hasNext()) {
        rcvMsg.add(new LongWritable(itor.next().get()));
      }
      Configuration conf = context.getConfiguration();
      if (FailoverUtils.isFail(conf, context.getWorkerId())) {
        // On the selected worker, while FailoverUtils.whenFail is true, the failure is triggered
        // at exactly exception.superstep (default 0). Once whenFail is false, every superstep
        // after 0 checks the messages and the vertex value against what storeComputeEnv saved.
        if (FailoverUtils.whenFail(conf) && context.getSuperstep() == conf.getInt("exception.superstep", 0)) {
          FailoverUtils.fail(conf, METHOD.vertex_compute);

        } else if (!FailoverUtils.whenFail(conf) && context.getSuperstep() > 0) {
          System.out.println("comput after failover");
          // Any verification error is rethrown as an IOException that carries the message and the
          // full stack trace.
          try {
            FailoverUtils.verifyComputeEnv(context, rcvMsg, getValue());
          } catch (Exception e) {
            throw new IOException("ODPS-0730001: message = " + e.getMessage() + ", stacktrace = "
                + ExceptionUtils.getFullStackTrace(e));
          }
        }
      }
      if (context.getSuperstep() > 0) {
        // Every vertex sent itself three messages in the previous superstep, so any other count
        // means messages were lost or duplicated.
        if (rcvMsg.size() != 3) {
          throw new IOException("ODPS-0730001: in mesages size not right, expected = 3"
              + ", but = " + rcvMsg.size());
        }
        System.out.println("superstep = " + context.getSuperstep());
        for (LongWritable msg : rcvMsg) {
          System.out.println("receive message = " + msg);
        }
      }
      ArrayList<LongWritable> sendMsg = new ArrayList<LongWritable>();
      for (int i = 0; i < 3; i++) {
        sendMsg.add(new LongWritable(i));
      }
      // The vertex value comes from storeComputeEnv over the outgoing messages and is set before
      // sending, so the post-failover check can read it.
      Tuple vertexValue = FailoverUtils.storeComputeEnv(context, sendMsg);
      setValue(vertexValue);
      Iterator<LongWritable> iterator = sendMsg.iterator();
      while (iterator.hasNext()) {
        context.sendMessage(getId(), iterator.next());
      }

      // Feeds the id to MyAggregator, which keys on its worker prefix.
      context.aggregate(getId());
      context.getCounter("worker_compute", String.valueOf(context.getWorkerId())).increment(1);
      // Repeats the flag check, so compute fails if vertex setup or loading did not set its flag
      // in this configuration.
      if (!context.getConfiguration().getBoolean("vertex.setup", false)
          || !context.getConfiguration().getBoolean("loader.setup", false)
          || !context.getConfiguration().getBoolean("loader.load", false)) {
        throw new IOException("ODPS-0730001: vertex.setup or loader.load or loader.setup"
            + " is false");
      }
    }
  }

  /**
   * Records the worker id as text and marks setup and load in the job configuration that the
   * vertex later reads.
   */
  public static class MyLoader extends GraphLoader<Text, Tuple, LongWritable, LongWritable> {
    private String workerId;
    private com.aliyun.odps.conf.Configuration conf;

    @Override
    public void setup(com.aliyun.odps.conf.Configuration gconf, int workerId, TableInfo tbl) {
      this.workerId = String.valueOf(workerId);
      this.conf = gconf;
      conf.setBoolean("loader.setup", true);
    }

    @Override
    public void load(LongWritable recordNum, Record record,
        MutationContext<Text, Tuple, LongWritable, LongWritable> context) throws IOException {
      MyVertex vertex = new MyVertex();
      // Worker 2 with record 5 gives the id "2_5", the form MyAggregator splits.
      vertex.setId(new Text(workerId + "_" + recordNum.toString()));
      context.addVertexRequest(vertex);
      conf.setBoolean("loader.load", true);
    }
  }

  public static void main(String[] args) throws IOException {
    if (args.length < 3) {
      System.err.println("TestComputeFailover <input> <Max iteration> <exception superstep> "
          + "[failworkers]");
      System.exit(1);
    }
    GraphJob job = new GraphJob();
    job.setGraphLoaderClass(MyLoader.class);
    job.setVertexClass(MyVertex.class);
    job.setAggregatorClass(MyAggregator.class);
    job.addInput(new TableInfo(args[0]));
    job.setMaxIteration(Integer.parseInt(args[1]));
    // Read by compute to choose the superstep at which to fail.
    job.setLong("exception.superstep", Long.parseLong(args[2]));
    // Worker 0 is the default worker to fail; a fourth argument replaces it.
    String failWorkers = "0";
    if (args.length > 3) {
      failWorkers = args[3];
    }
    job.set("fail.workers", failWorkers);
    job.run();
  }
}
