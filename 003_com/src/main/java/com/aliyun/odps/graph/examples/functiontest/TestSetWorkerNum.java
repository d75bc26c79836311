/*
 * Fills five partitions of a table with a map-only MapReduce job, then runs eight single-iteration
 * graph jobs over that table. The jobs use worker counts of default, 5, 6 and 2, first with
 * runtime partitioning off and then with it on. Each map task writes record.num.per.partition rows
 * named "taskId_i". Loader turns each row into one vertex, whose compute does nothing.
 */
package com.aliyun.odps.graph.examples.functiontest;

import com.aliyun.odps.Record;
import com.aliyun.odps.graph.ComputeContext;
import com.aliyun.odps.graph.GraphJob;
import com.aliyun.odps.graph.GraphLoader;
import com.aliyun.odps.graph.MutationContext;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.TableOutputFormat;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.mapreduce.Job;
import com.aliyun.odps.mapreduce.MapContext;

import java.io.IOException;

public class TestSetWorkerNum {
  public static final String RECORD_NUM = "record.num.per.partition";

  public static class Mapper extends com.aliyun.odps.mapreduce.Mapper<Text, Text> {
    public void run(MapContext<Text, Text> ctx) throws IOException {
      // With the default of 100 rows, a task with id 2 writes "2_0" to "2_99".
      int recordNum = ctx.getConfiguration().getInt(RECORD_NUM, 100);
      // The output label is the task id, so each task writes to the label that generatePartitions
      // binds to pt equal to that id.
      String name = String.valueOf(ctx.getTaskAttemptID().getTaskId());
      // One record is reused: column 0 is overwritten before each write.
      Record record = ctx.createOutputRecord(name);
      for (int i = 0; i < recordNum; i++ ) {
        record.set(0, new Text(
            ctx.getTaskAttemptID().getTaskId() + "_" + i));
        ctx.write(record, name);
      }
    }
  }

  public static void generatePartitions(String tbl, int partitionNum) throws IOException {
    Job job = new Job();
    // A job with no input, one map task per partition and no reducers, so each map task generates
    // the rows for its own partition.
    job.setAllowNoInput(true);
    job.setNumMapTasks(partitionNum);
    job.setNumReduceTasks(0);
    job.setMapperClass(Mapper.class);
    // Registers partition pt=i under the label "i", which the Mapper matches by task id.
    for (int i = 0; i < partitionNum; i ++) {
      TableOutputFormat.addOutput(new TableInfo(tbl, "pt=" + i), String.valueOf(i), job);
    }
    try {
      // InterruptedException and ClassNotFoundException are rewrapped, so the method throws only
      // IOException.
      job.waitForCompletion(true);
    } catch (InterruptedException e) {
      throw new IOException(e);
    } catch (ClassNotFoundException e) {
      throw new IOException(e);
    }
  }

  public static class Loader extends
      GraphLoader<Text, Text, Text, Text> {
    @Override
    public void load(LongWritable recordNum, Record record,
        MutationContext<Text, Text, Text, Text> context)
        throws IOException {
      // Builds the nested Vertex class, not the framework's Vertex, with the row's text as its id.
      Vertex node = new Vertex();
      node.setId((Text) record.get(0));
      context.addVertexRequest(node);
    }
  }

  public static class Vertex extends com.aliyun.odps.graph.Vertex<Text, Text, Text, Text> {
    @Override
    public void compute(ComputeContext<Text, Text, Text, Text> ctx, Iterable<Text> messages) throws IOException {
    }
  }

  public static void main(String[] args) throws IOException {
    // args[0] names the table to fill and read, and it must be present or indexing throws.
    String tbl = args[0];
    generatePartitions(tbl, 5);

    // test default
    run(tbl, - 1, false);

    // equal to source number, no split
    run(tbl, 5, false);

    // more than source number, no split
    run(tbl, 6, false);

    // less than source number, with split
    run(tbl, 2, false);


    // test default
    run(tbl, - 1, true);

    // equal to source number, no split
    run(tbl, 5, true);

    // more than source number, no split
    run(tbl, 6, true);

    // less than source number, with split
    run(tbl, 2, true);
  }

  public static void run(String tbl, int workerNum, boolean runtimePartitioning) throws IOException {
    GraphJob job = new GraphJob();
    job.setRuntimePartitioning(runtimePartitioning);
    job.addInput(new TableInfo(tbl));
    job.setGraphLoaderClass(Loader.class);
    job.setVertexClass(Vertex.class);
    job.setMaxIteration(1);
    // -1 leaves the worker count unset, so the job uses its default.
    if (workerNum != -1) {
      job.setNumWorkers(workerNum);
    }
    job.run();
  }
}
