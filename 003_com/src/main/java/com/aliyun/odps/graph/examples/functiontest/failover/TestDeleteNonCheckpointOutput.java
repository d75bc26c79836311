/*
 * Checks that output written by a failing superstep is dropped and rewritten after a restart. The
 * graph job writes each vertex's id and value to the normal table at write.normal.superstep and to
 * the failover table at write.failover.superstep. At that second superstep the workers in
 * fail.workers first fail while FailoverUtils.whenFail holds. A MapReduce job then reads both
 * tables, groups rows by vertex id and requires exactly two equal values per id, so a leftover
 * duplicate row or a missing row makes it throw.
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
import com.aliyun.odps.graph.examples.utils.METHOD;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.TableInputFormat;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.mapreduce.Job;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;
import com.aliyun.odps.mapreduce.ReduceContext;
import com.aliyun.odps.mapreduce.Reducer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class TestDeleteNonCheckpointOutput {

  public static class MyVertex extends Vertex<Text, LongWritable, LongWritable, LongWritable> {
    @Override
    public void compute(ComputeContext<Text, LongWritable, LongWritable, LongWritable> context,
        Iterable<LongWritable> messages) throws IOException {
      Configuration conf = context.getConfiguration();
      // The defaults 0 and 1 apply, because main sets neither key.
      int writeNormalSuperstep = conf.getInt("write.normal.superstep", 0);
      int writeFailoverSuperstep = conf.getInt("write.failover.superstep", 1);
      if (context.getSuperstep() == writeNormalSuperstep) {
        context.write("normal", getId(), getValue());
      } else if (context.getSuperstep() == writeFailoverSuperstep) {
        // While whenFail holds, workers not chosen by isFail write nothing at this superstep; the
        // failover row is written only once whenFail is false.
        if (FailoverUtils.whenFail(conf)) {
          if (FailoverUtils.isFail(conf, context.getWorkerId())) {
            FailoverUtils.fail(conf, METHOD.vertex_compute);
          }
        } else {
          context.write("failover", getId(), getValue());
        }
      }
    }
  }

  public static class MyPartitioner extends Partitioner<Text> {
    @Override
    public int getPartition(Text key, int numPartitions) {
      // Parses the prefix of the id, so vertex "2_7" goes to partition 2, the worker that loaded
      // it; numPartitions is not consulted.
      return Integer.parseInt(key.toString().split("_")[0]);
    }
  }

  public static class MyLoader extends GraphLoader<Text, LongWritable, LongWritable, LongWritable> {
    private int workerId;

    @Override
    public void setup(Configuration gconf, int workerId, TableInfo tbl) {
      this.workerId = workerId;
    }

    @Override
    public void load(LongWritable recordNum, Record record,
        MutationContext<Text, LongWritable, LongWritable, LongWritable> context) throws IOException {
      MyVertex vertex = new MyVertex();
      // Worker 1 with record 4 gives the id "1_4", the form MyPartitioner parses.
      vertex.setId(new Text(workerId + "_" + String.valueOf(recordNum.get())));
      // The first column must be Text holding a long, so "42" gives the value 42; any other text
      // makes parseLong throw.
      vertex.setValue(new LongWritable(Long.parseLong((((Text) record.get(0)).toString()))));
      context.addVertexRequest(vertex);
    }
  }

  public static class MyMapper extends Mapper<Text, LongWritable> {
    public void map(LongWritable recordNum, Record record, MapContext<Text, LongWritable> context)
        throws IOException, InterruptedException {
      // Column 0 is the vertex id and column 1 its value, the layout that context.write used for
      // both tables.
      context.write((Text) record.get(0), (LongWritable) record.get(1));
    }
  }

  public static class MyReducer extends Reducer<Text, LongWritable> {
    public void reduce(Text key, Iterable<LongWritable> values, ReduceContext<Text, LongWritable> context)
        throws IOException {
      Iterator<LongWritable> itor = values.iterator();
      ArrayList<Long> recordList = new ArrayList<Long>();
      while (itor.hasNext()) {
        recordList.add(itor.next().get());
      }
      // Each id must appear once in each table: [42, 42] passes, [42] or [42, 42, 42] fails on
      // size, and [42, 43] fails on value.
      if (recordList.size() != 2) {
        throw new IOException("size not right" + recordList);
      }

      if (!recordList.get(0).equals(recordList.get(1))) {
        throw new IOException("value not right" + recordList);
      }
    }
  }

  public static void main(String[] args) throws IOException, InterruptedException,
      ClassNotFoundException {
    if (args.length < 4) {
      System.err.println("TestDeleteNonCheckpointOutput <input> <normal_out>"
          + " <failover_out> <maxIteration> [failworkers]");
      System.exit(1);
    }
    GraphJob job = new GraphJob();
    job.setGraphLoaderClass(MyLoader.class);
    job.setVertexClass(MyVertex.class);
    job.addInput(new TableInfo(args[0]));
    job.addOutput(new TableInfo(args[1]), "normal");
    job.addOutput(new TableInfo(args[2]), "failover");
    job.setPartitionerClass(MyPartitioner.class);
    job.setMaxIteration(Integer.parseInt(args[3]));
    String failWorkers = "0";
    if (args.length > 4) {
      failWorkers = args[4];
    }
    job.set("fail.workers", failWorkers);
    job.run();

    // Runs after job.run returns, reading both output tables as input to the check.
    Job testJob = new Job();
    TableInputFormat.addInput(new TableInfo(args[1]), testJob);
    TableInputFormat.addInput(new TableInfo(args[2]), testJob);
    testJob.setMapperClass(MyMapper.class);
    testJob.setReducerClass(MyReducer.class);
    testJob.setMapOutputKeyClass(Text.class);
    testJob.setMapOutputValueClass(LongWritable.class);
    testJob.waitForCompletion(true);

  }
}
