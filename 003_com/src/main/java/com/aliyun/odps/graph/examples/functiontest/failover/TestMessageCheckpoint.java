/*
 * Checks that messages survive checkpoint and failover by running a graph job and then a MapReduce
 * job that validates its two outputs. The same table is added as input three times. Vertex ids
 * encode the loading worker, and MyPartitioner routes each id back to that worker, which superstep
 * 0 verifies. Supersteps 0 and 1 exchange worker ids between records with the same number on
 * different workers. Superstep 2 either triggers the configured failure through FailoverUtils or
 * writes what it received. MyMapper and MyReducer then regroup both output rows by vertex id and
 * check the collected worker ids.
 */
package com.aliyun.odps.graph.examples.functiontest.failover;

import com.aliyun.odps.Record;
import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.graph.ComputeContext;
import com.aliyun.odps.graph.GraphJob;
import com.aliyun.odps.graph.GraphLoader;
import com.aliyun.odps.graph.MutationContext;
import com.aliyun.odps.graph.Partitioner;
import com.aliyun.odps.graph.Vertex;
import com.aliyun.odps.graph.VertexChanges;
import com.aliyun.odps.graph.VertexResolver;
import com.aliyun.odps.graph.examples.utils.METHOD;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.TableInputFormat;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.io.Tuple;
import com.aliyun.odps.io.Writable;
import com.aliyun.odps.mapreduce.Job;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;
import com.aliyun.odps.mapreduce.ReduceContext;
import com.aliyun.odps.mapreduce.Reducer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * 测试点：消息正确性以及checkpoint/failover后的消息传递校验。
 *
 * 顶点id为(workerid_recordid)，每个顶点在超步0和超步1把自己的workerid发送给
 * 其他worker上同一recordid的顶点。超步1收到的消息写到checkpoint输出，
 * 超步2收到的消息写到failover输出，最后用MR作业校验每个顶点收到的workerid。
 */
public class TestMessageCheckpoint {

  public static class MyLoader extends GraphLoader<Text, LongWritable, LongWritable, LongWritable> {

    /**
     * Stored in setup because load only receives the record number.
     */
    private int workerId;

    @Override
    public void setup(Configuration conf, int workerId, TableInfo graphTableInfo) {
      this.workerId = workerId;
    }

    @Override
    public void load(LongWritable recordNum, Record record,
                     MutationContext<Text, LongWritable, LongWritable, LongWritable> mutationContext) throws IOException {

      MyVertex vertex = new MyVertex();
      vertex.setId(new Text(workerId + "_" + recordNum.get()));
      // The first column must be a Text holding a number, otherwise parseLong throws.
      long value = Long.parseLong(((Text) record.get(0)).toString());
      vertex.setValue(new LongWritable(value));
      mutationContext.addVertexRequest(vertex);
    }
  }

  public static class MyPartitioner extends Partitioner<Text> {

    @Override
    public int getPartition(Text key, int numPartition) {
      // Returns the id prefix unchanged, with no modulo, so it is valid only while every prefix is
      // below numPartition. Ids from the loader and from messages both use 0..numWorkers-1.
      return Integer.parseInt(key.toString().split("_")[0]);
    }
  }

  public static class MyComputingResolver extends
      VertexResolver<Text, LongWritable, LongWritable, LongWritable> {

    @Override
    public Vertex<Text, LongWritable, LongWritable, LongWritable> resolve(Text id,
                                                                          Vertex<Text, LongWritable, LongWritable, LongWritable> vertex,
                                                                          VertexChanges<Text, LongWritable, LongWritable, LongWritable> vertexChanges,
                                                                          boolean hasMessages) throws IOException {
      // Only the id is set; the value and edges of any vertex passed in are not carried over.
      MyVertex v = new MyVertex();
      v.setId(id);

      return v;
    }
  }

  public static class MyVertex
      extends Vertex<Text, LongWritable, LongWritable, LongWritable> {

    @Override
    public void compute(
        ComputeContext<Text, LongWritable, LongWritable, LongWritable> context,
        Iterable<LongWritable> messages) throws IOException {
      //判断id存的是否是workerid
      if (context.getSuperstep() == 0) {
        //id存的是workerid
        String workerId = this.getId().toString().split("_")[0];
        // Because the partitioner routes by prefix, finding a vertex on any other worker means its
        // id or its routing is wrong, and the job fails.
        if (context.getWorkerId() != Integer.parseInt(workerId)) {
          throw new IOException("ODPS-0730001: vertex id not right, worker id = " +
              context.getWorkerId() + ", vertex id = " + this.getId());
        }
        //id生成正确
        for (int i = 0; i < context.getNumWorkers(); i++) {
          if (context.getWorkerId() != i) {
            // Keeps the record part of the id and swaps the worker part. With 3 workers, vertex
            // "1_5" sends 1 to "0_5" and to "2_5".
            context.sendMessage(new Text(i + "_" + this.getId().toString().split("_")[1]),
                new LongWritable(context.getWorkerId()));
          }
        }
      } else {
        //over 1 step, 可以判断是否恢复
        ArrayList<LongWritable> receivedmsgs = new ArrayList<LongWritable>();
        for (LongWritable msg : messages) {
          // Each value is copied into a new LongWritable, so the list does not hold the iterated
          // objects themselves.
          receivedmsgs.add(new LongWritable(msg.get()));
        }

        if (context.getSuperstep() == 1) {
          // Only the first two messages are written, so each vertex must receive at least two.
          // With three workers it gets exactly two; for example, "1_5" gets 0 and 2.
          context.write("checkpoint", new Writable[]{this.getId(),
              receivedmsgs.get(0), receivedmsgs.get(1)});
          // Resending in superstep 1 gives superstep 2 the same worker ids, which can then be
          // compared with the checkpoint row after a failure.
          for (int i = 0; i < context.getNumWorkers(); i++) {
            if (context.getWorkerId() != i) {
              context.sendMessage(new Text(i + "_" + this.getId().toString().split("_")[1]),
                  new LongWritable(context.getWorkerId()));
            }
          }
        } else if (context.getSuperstep() == 2) {
          //超步2
          Configuration conf = context.getConfiguration();
          // FailoverUtils decides from conf whether this run injects a failure; on that path this
          // vertex writes no failover row.
          if (FailoverUtils.whenFail(conf)) {
            if (FailoverUtils.isFail(conf, context.getWorkerId())) {
              FailoverUtils.fail(conf, METHOD.vertex_compute);
            }
          } else {
            // The "failover" label must match the output registered in main.
            context.write("failover", new Writable[]{this.getId(),
                receivedmsgs.get(0), receivedmsgs.get(1)});
          }
        }
      }
    }
  }

  public static class MyMapper
      extends com.aliyun.odps.mapreduce.Mapper<Text, Tuple> {
    @Override
    public void map(LongWritable key, Record record,
                    MapContext<Text, Tuple> context) throws IOException,
        InterruptedException {
      Tuple t = new Tuple();
      // Column 0 is the vertex id; the columns from 1 onward are the received worker ids, packed
      // into one Tuple.
      for (int i = 1; i < record.size(); i++) {
        t.append(record.get(i));
      }
      context.write((Text) record.get(0), t);
    }
  }

  /**
   * MyReducer: 校验每个顶点收到的workerid，加上顶点自身的workerid两次后排序，
   * 每个workerid都应恰好出现两次。
   */
  public static class MyReducer extends Reducer<Text, Tuple> {

    @Override
    public void reduce(Text key, Iterable<Tuple> values, ReduceContext<Text, Tuple> context)
        throws IOException {
      // For one vertex id, this gathers the worker ids from both its checkpoint row and its
      // failover row.
      ArrayList<Long> receivedsgs = new ArrayList<Long>();
      for (Tuple tuple : values) {
        for (int i = 0; i < tuple.size(); i++) {
          receivedsgs.add(((LongWritable) tuple.get(i)).get());
        }
      }
      long vertexWorkerId = Long.parseLong(key.toString().split("_")[0]);
      // Example: for "1_5" the two rows give 0,2,0,2; with 1,1 added, the sorted list is
      // 0,0,1,1,2,2.
      receivedsgs.add(vertexWorkerId);
      receivedsgs.add(vertexWorkerId);
      Collections.sort(receivedsgs);
      long worker = 0;
      // Walks the sorted list in pairs and expects pair k to be (k,k); a missing or repeated id
      // shifts a pair and raises the IOException.
      for (int i = 0; i < receivedsgs.size(); i = i + 2) {
        if (worker != receivedsgs.get(i) || worker != receivedsgs.get(i + 1)) {
          throw new IOException("message not right, workerIds = " + receivedsgs);
        }
        worker++;
      }

    }
  }

  public static void main(String[] args) throws IOException, InterruptedException, ClassNotFoundException {
    if (args.length < 3) {
      System.err
          .println("TestPartitionCheckpoint <input> <checkpoint_out> <failover_out> [failworkers]");
      System.exit(1);
    }

    GraphJob job = new GraphJob();
    //set graph loaders
    job.setGraphLoaderClass(MyLoader.class);
    //set vertex class
    job.setVertexClass(MyVertex.class);
    //set inputs
    job.addInput(new TableInfo(args[0]));
    job.addInput(new TableInfo(args[0]));
    job.addInput(new TableInfo(args[0]));
    // These labels are the ones compute passes to context.write.
    job.addOutput(new TableInfo(args[1]), "checkpoint");
    job.addOutput(new TableInfo(args[2]), "failover");
    //set partitioner
    job.setPartitionerClass(MyPartitioner.class);
    job.setComputingVertexResolverClass(MyComputingResolver.class);
    // Three iterations cover supersteps 0, 1 and 2, the last step that compute acts on.
    job.setMaxIteration(3);

    // Without a fourth argument, worker 0 is the value stored under fail.workers.
    String failWorkers = "0";
    if (args.length > 3) {
      failWorkers = args[3];
    }
    job.set("fail.workers", failWorkers);
    job.run();

    // Runs only after job.run returns, and reads both graph outputs as its input.
    Job j = new Job();
    TableInputFormat.addInput(new TableInfo(args[1]), j);
    TableInputFormat.addInput(new TableInfo(args[2]), j);
    j.setMapperClass(MyMapper.class);
    j.setReducerClass(MyReducer.class);
    j.setMapOutputKeyClass(Text.class);
    j.setMapOutputValueClass(Tuple.class);

    j.waitForCompletion(true);

  }
}
