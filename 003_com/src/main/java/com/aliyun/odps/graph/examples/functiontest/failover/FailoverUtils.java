/*
 * Helpers for failover tests. They snapshot a vertex's compute environment and later re-check it,
 * decide when and on which workers to fail, and trigger the failure. storeComputeEnv packs twelve
 * fields into a Tuple in a fixed order, and verifyComputeEnv reads them back by the same indexes,
 * so the two methods must change together. whenFail, isFail and fail are driven by configuration
 * keys: the node attempt number, the method name, the comma-separated failing worker list and the
 * failure type.
 */
package com.aliyun.odps.graph.examples.functiontest.failover;

import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.graph.ComputeContext;
import com.aliyun.odps.graph.examples.utils.METHOD;
import com.aliyun.odps.io.BytesWritable;
import com.aliyun.odps.io.DataInputBuffer;
import com.aliyun.odps.io.DataOutputBuffer;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.io.Tuple;
import com.aliyun.odps.io.Writable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public class FailoverUtils extends Object {
  public static Tuple storeComputeEnv(
      ComputeContext<Text, Tuple, LongWritable, LongWritable> context,
      ArrayList<LongWritable> messages) throws IOException {
    Tuple result = new Tuple();
    Configuration conf = context.getConfiguration();
    // The configuration is serialized into a byte buffer and stored at index 0 so it can be
    // compared key by key later.
    DataOutputBuffer output = new DataOutputBuffer();
    conf.write(output);
    output.close();
    result.append(new BytesWritable(output.getData()));
    result.append(context.getLastAggregatedValue(0));
    result.append(new LongWritable(context.getMaxIteration()));
    result.append(new LongWritable(context.getNumWorkers()));
    // The superstep is stored as it is now; verifyComputeEnv expects the superstep at check time
    // to be exactly one higher.
    result.append(new LongWritable(context.getSuperstep()));
    result.append(new LongWritable(context.getTotalNumVertices()));
    result.append(new LongWritable(context.getTotalNumEdges()));
    result.append(new LongWritable(context.getWorkerNumVertices()));
    result.append(new LongWritable(context.getWorkerNumEdges()));
    result.append(new LongWritable((long) context.getWorkerId()));
    result.append(context.getWorkerValue());
    output = new DataOutputBuffer();
    // Messages are written as a count followed by each value, so their order is part of what gets
    // verified.
    output.writeInt(messages.size());
    for (LongWritable value : messages) {
      value.write(output);
    }
    output.close();
    result.append(new BytesWritable(output.getData()));
    return result;
  }

  public static void verifyComputeEnv(
      ComputeContext<Text, Tuple, LongWritable, LongWritable> context,
      ArrayList<LongWritable> messages, Tuple envInfo) throws IOException {
    long t;
    Configuration conf = context.getConfiguration();
    
    DataInputBuffer input = new DataInputBuffer();
    // The configuration is rebuilt from index 0, and every current entry must equal the stored
    // entry with the same key.
    byte[] bytes = ((BytesWritable) envInfo.get(0)).getBytes();
    input.reset(bytes, bytes.length);
    Configuration confFromEmvInfo = new Configuration();
    confFromEmvInfo.readFields(input);
    for (Map.Entry<String, String> entry : conf) {
      // attempt is changed in case of failover, so we ignore it in test
      if (!entry.getKey().equals("odps.graph.node.attempt")) {
        // A key that exists now but is missing from the snapshot is compared against null, which
        // fails the check.
        if (!entry.getValue().equals(confFromEmvInfo.get(entry.getKey()))) {
          throw new IOException("Configuration not right, key = " +
              entry.getKey() + ", expected = " +
              confFromEmvInfo.get(entry.getKey()) + ", but = " +
              entry.getValue());
        }
      }
    }
    
    Writable lastAggregatedValue = envInfo.get(1);
    // If the stored aggregate is null, this comparison is skipped.
    if (lastAggregatedValue != null && !lastAggregatedValue.equals(context.getLastAggregatedValue(0))) {
      throw new IOException("last aggregated value not right, expected = " +
          lastAggregatedValue + ", but = " +
          context.getLastAggregatedValue(0));
    }

    t = ((LongWritable) envInfo.get(2)).get();
    if (t != context.getMaxIteration()) {
      throw new IOException("max iteration not right, expected = " + t +
          ", but = " + context.getMaxIteration());
    }

    t = ((LongWritable) envInfo.get(3)).get();
    if (t != context.getNumWorkers()) {
      throw new IOException("worker num not right, expected = " + t +
          ", but = " + context.getNumWorkers());
    }

    t = ((LongWritable) envInfo.get(4)).get();
    // For example, a snapshot taken in superstep 3 passes only when it is verified in superstep 4.
    if (t + 1 != context.getSuperstep()) {
      throw new IOException("superstep not right, expected = " + t +
          ", but = " + context.getSuperstep());
    }

    t = ((LongWritable) envInfo.get(5)).get();
    if (t != context.getTotalNumVertices()) {
      throw new IOException("total vertices not right, expected = " + t +
          ", but = " + context.getTotalNumVertices());
    }

    t = ((LongWritable) envInfo.get(6)).get();
    if (t != context.getTotalNumEdges()) {
      throw new IOException("total edges not right, expected = " + t +
          ", but = " + context.getTotalNumEdges());
    }

    t = ((LongWritable) envInfo.get(7)).get();
    if (t != context.getWorkerNumVertices()) {
      throw new IOException("worker vertices not right, expected = " + t +
          ", but = " + context.getWorkerNumVertices());
    }

    t = ((LongWritable) envInfo.get(8)).get();
    if (t != context.getWorkerNumEdges()) {
      throw new IOException("worker edges not right, expected = " + t +
          ", but = " + context.getWorkerNumEdges());
    }

    t = ((LongWritable) envInfo.get(9)).get();
    if (t != context.getWorkerId()) {
      throw new IOException("worker id not right, expected = " + t +
          ", but = " + context.getWorkerId());
    }

    Writable workerVal = envInfo.get(10);
    // As with the aggregate, a stored null worker value is not compared.
    if (workerVal !=null && !workerVal.equals(context.getWorkerValue())) {
      throw new IOException("worker value not right, expected = " + workerVal +
          ", but = " + context.getWorkerValue());
    }

    bytes = ((BytesWritable) envInfo.get(11)).getBytes();
    input.reset(bytes, bytes.length);
    // The count comes first and then each message in order. If 3 messages were stored, exactly 3
    // current messages are required, and they must match position by position.
    int size = input.readInt();
    if (size != messages.size()) {
      throw new IOException("message size not right, expected = " + size +
          ", but = " + messages.size());
    }

    for (int i = 0; i < size; i ++) {
      LongWritable message = new LongWritable();
      message.readFields(input);
      if (!message.equals(messages.get(i))) {
        throw new IOException("message not right, expected = " + message +
            ", but = " + messages.get(i));
      }
    }
  }
  
  /**
   * This returns true only when the attempt is 0, which is also the value used when the key is
   * missing, so a restarted worker does not fail again.
   */
  public static boolean whenFail(Configuration conf) {
    return conf.getInt("odps.graph.node.attempt", 0) == 0;
  }
  
  public static boolean whenFail(Configuration conf, METHOD method) {
    // In addition to attempt 0, the configured "method" string must equal the given constant's
    // name.
    int attempt = conf.getInt("odps.graph.node.attempt", 0);
    String method0 = conf.get("method");
    return (attempt == 0 && method0.equals(method.toString()));
  }
  
  public static boolean isFail(Configuration conf, int workerId) {
    // check whether this worker is listed in "fail.workers"
    String[] workerIds = conf.get("fail.workers").split(",");
    // Every id in the comma-separated list is parsed. For example, "0,2" marks workers 0 and 2,
    // and a non-numeric entry makes parseInt throw.
    boolean res = false;
    for (String id : workerIds) {
      if (Integer.parseInt(id) == workerId) {
        res = true;
      }
    }
    return res;
  }
  
  public static void fail(Configuration conf, METHOD method) {
    /* Type = "SystemException" or "WorkerKilled" */
    String failType = conf.get("FailoverType", "WorkerKilled");
    // SystemException throws an unchecked exception out of the calling hook. Any FailoverType
    // other than the two handled values does nothing, and the caller carries on.
    if (failType.equals("SystemException")) {
      throw new RuntimeException("failover in " + method);
    } else if (failType.equals("WorkerKilled")) {
      try {
        // WorkerKilled loads the node event class by name, gets its instance and signals a
        // restart. It then sleeps 10 * 60 * 1000 ms, which is ten minutes, keeping the hook from
        // returning during that time.
        Class<?> node = Class.forName("com.aliyun.odps.graph.node.NodeEvent");
        Object nodeEvent = node.getMethod("getInstance").invoke(node);
        node.getMethod("signalTerminate", String.class, String.class).invoke(nodeEvent, "RESTART", "restart");
        Thread.sleep(10 * 60 * 1000);
      } catch (Exception e) {
        // If the lookup, either invoke call or the sleep fails, the error is rethrown as a
        // RuntimeException carrying the original message.
        e.printStackTrace();
        throw new RuntimeException("failover case " + "restart" + " fail, " + e.getMessage());
      }

    }
  }
}
