/*
 * Checks that a custom partitioner places each vertex on the worker whose id equals the vertex id.
 * First a map-only MapReduce job writes one record per map task into partition pt=i of the input
 * table. Then a graph job loads each record as a vertex whose id is the loading worker's id.
 * VertexIdPartitioner sends vertex n to worker n. In the single iteration, each vertex throws if
 * the worker running it has a different id.
 */
package com.aliyun.odps.graph.examples.functiontest;

import com.aliyun.odps.Record;
import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.graph.ComputeContext;
import com.aliyun.odps.graph.GraphJob;
import com.aliyun.odps.graph.GraphLoader;
import com.aliyun.odps.graph.MutationContext;
import com.aliyun.odps.graph.Partitioner;
import com.aliyun.odps.graph.Vertex;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.NullWritable;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.TableOutputFormat;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;

import java.io.IOException;

public class TestPartitionWorkerId {

  public static class DataGenMapper extends Mapper<Text, LongWritable> {

    @Override
    public void run(MapContext<Text, LongWritable> context) throws IOException,
        InterruptedException {
      // The task id is both the record's content and the output label. Task i therefore writes to
      // the output registered under label "i", which is partition pt=i.
      String msg = Integer.toString(context.getTaskAttemptID().getTaskId());
      Record record = context.createOutputRecord(msg);
      record.set(0, new Text(msg));
      context.write(record, msg);
    }
  }

  public static void generateInputData(String table, int parallelism) throws IOException {
    JobConf job = new JobConf();
    job.setMapperClass(DataGenMapper.class);
    // The mapper reads nothing, so the job must be allowed to have no input. The map count sets
    // how many records and partitions are produced.
    job.setAllowNoInput(true);
    job.setNumMapTasks(parallelism);
    job.setNumReduceTasks(0);

    for (int i = 0; i < parallelism; i++) {
      // Each label "i" is bound to partition pt=i, which gives one partition per map task.
      TableOutputFormat.addOutput(new TableInfo(table, "pt=" + i), Integer.toString(i), job);
    }

    JobClient.runJob(job);
  }

  public static class VertextClass extends
      Vertex<LongWritable, Text, NullWritable, NullWritable> {

    @Override
    public void compute(ComputeContext<LongWritable, Text, NullWritable, NullWritable> context,
                        Iterable<NullWritable> messages) throws IOException {
      int id = context.getWorkerId();
      // For example, worker 2 holding vertex id 2 passes. Any vertex whose id differs from its
      // worker's id makes the job fail.
      if (id != getId().get()) {
        throw new IOException("wrong worker " + id + "get vertex" + this.getId());
      }
    }
  }

  public static class VertexIdPartitioner extends Partitioner<LongWritable> {

    @Override
    public int getPartition(LongWritable vertexId, int workerNum) {
      // The vertex id is used directly as the worker index, with no modulo. Ids must therefore lie
      // in [0, workerNum) for the partition to be valid.
      return (int) vertexId.get();
    }
  }

  public static class VertexReaderClass extends
      GraphLoader<LongWritable, Text, NullWritable, NullWritable> {

    /**
     * The value is -1 until setup stores the real worker id, which load depends on.
     */
    private int workerId = -1;

    @Override
    public void setup(Configuration conf, int workerId, TableInfo inputInfo) throws IOException {
      this.workerId = workerId;
    }

    @Override
    public void load(LongWritable recordNum, Record record,
                     MutationContext<LongWritable, Text, NullWritable, NullWritable> context)
        throws IOException {
      VertextClass vertex = new VertextClass();
      // Every vertex loaded by a worker gets that worker's id, so the later check compares the
      // loading worker with the computing worker.
      vertex.setId(new LongWritable(workerId));
      vertex.setValue((Text) record.get(0));
      context.addVertexRequest(vertex);
    }

  }

  /**
   * args[0] is the table name and args[1] is the number of map tasks and partitions to generate.
   */
  public static void main(String[] args) throws IOException {
    String inputTable = args[0];
    int parallelism = Integer.parseInt(args[1]);

    // gen data
    generateInputData(inputTable, parallelism);

    // run job
    GraphJob job = new GraphJob();
    job.setGraphLoaderClass(VertexReaderClass.class);
    job.setPartitionerClass(VertexIdPartitioner.class);
    job.setVertexClass(VertextClass.class);
    job.addInput(new TableInfo(inputTable));
    // One iteration is enough, because the check runs in the first compute.
    job.setMaxIteration(1);
    job.run();
  }
}
