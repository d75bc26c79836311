/*
 * Runs a graph job in which the vertex, aggregator and worker-computer hooks each increment a
 * counter named after a METHOD constant and write one record keyed by that constant's ordinal. The
 * loader builds one vertex per input record, with the record number as its id and the first column
 * as its text value. Each vertex compute call adds 1 to a single long aggregate. When a superstep
 * starts, the aggregator seeds it with the previous superstep's result and records both that seed
 * and the terminating value. main wires these classes into the job and sets the input table, the
 * output table and the iteration limit.
 */
package com.aliyun.odps.graph.examples.functiontest;

import com.aliyun.odps.Record;
import com.aliyun.odps.graph.Aggregator;
import com.aliyun.odps.graph.ComputeContext;
import com.aliyun.odps.graph.GraphJob;
import com.aliyun.odps.graph.GraphLoader;
import com.aliyun.odps.graph.MutationContext;
import com.aliyun.odps.graph.Vertex;
import com.aliyun.odps.graph.WorkerComputer;
import com.aliyun.odps.graph.WorkerContext;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.NullWritable;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.io.Writable;

import java.io.IOException;

/*
 * This example writes records in Vertex.setup, Vertex.cleanup,
 * Vertex.compute, the aggregator and the worker computer.
 * */

public class TestWriteRecord {

  /**
   * Each constant names one hook. Its ordinal runs from 0 for vertex_setup to 6 for
   * workercomputer_cleanup and is the key column of every written record, so reordering the
   * constants changes the output.
   */
  enum METHOD {
    vertex_setup, vertex_compute, vertex_cleanup,
    aggregator_createInitialValue, aggregator_terminate,
    workercomputer_setup, workercomputer_cleanup,
  }
  
  
  public static class VertexClass extends
  Vertex<LongWritable, Text, NullWritable, NullWritable> {

    @Override
    public void setup(
        WorkerContext<LongWritable, Text, NullWritable, NullWritable> context)
            throws IOException {
      context.getCounter(METHOD.vertex_setup).increment(1);
      
      // The record pairs the hook's ordinal with the vertex's loaded text, so each row can be
      // traced to the vertex that wrote it.
      context.write(new LongWritable(METHOD.vertex_setup.ordinal()), this.getValue());
    }

    @Override
    public void compute(
        ComputeContext<LongWritable, Text, NullWritable, NullWritable> context,
        Iterable<NullWritable> messages) throws IOException {
      context.getCounter(METHOD.vertex_compute).increment(1);
      context.write(new LongWritable(METHOD.vertex_compute.ordinal()), this.getValue());
      // Each vertex contributes 1L in every superstep it computes in, and
      // AggregatorClass.aggregate casts this item to Long.
      context.aggregate(1L);
    }

    @Override
    public void cleanup(
        WorkerContext<LongWritable, Text, NullWritable, NullWritable> context)
            throws IOException {
      context.getCounter(METHOD.vertex_cleanup).increment(1);
      context.write(new LongWritable(METHOD.vertex_cleanup.ordinal()), this.getValue());
    }

  }

  /**
   * VertexReader for TestWriteRecord.
   */
  public static class VertexReaderClass extends
  GraphLoader<LongWritable, Text, NullWritable, NullWritable> {
    @Override
    public void load(
        LongWritable recordNum,
        Record record,
        MutationContext<LongWritable, Text, NullWritable, NullWritable> context)
            throws IOException {
      VertexClass vertex = new VertexClass();
      vertex.setId(new LongWritable(recordNum.get()));
      // Only column 0 of the record is read, and it becomes the vertex value through toString.
      vertex.setValue(new Text(record.get(0).toString()));
      context.addVertexRequest(vertex);
    }
  }

  public static class AggregatorClass extends Aggregator<LongWritable> {
    @Override
    public LongWritable createInitialValue(WorkerContext context) throws IOException {
      context.getCounter(METHOD.aggregator_createInitialValue).increment(1);
      // On superstep 0 the value starts at 0. Later supersteps start from the last aggregated
      // value, so the total keeps accumulating instead of resetting.
      LongWritable v = (context.getSuperstep() == 0) ? new LongWritable(0L)
          : (LongWritable) context.getLastAggregatedValue(0);
      
      context.write(new LongWritable(METHOD.aggregator_createInitialValue.ordinal()), new Text(String.valueOf(v.get())));
      return v;
    }

    @Override
    public void aggregate(LongWritable value, Object item) {
      String msg = "aggregate + " + value + " + " + item + " -> ";
      // item must be a Long, such as the 1L passed by compute; any other type fails the cast.
      value.set(value.get() + ((Long) item).longValue());
    }

    @Override
    public void merge(LongWritable value, LongWritable partial) {
      String msg = "merge + " + value + " + " + partial + " -> ";
      // Partial sums from merging are added into value in place.
      value.set(value.get() + partial.get());
    }

    @Override
    public boolean terminate(WorkerContext context, LongWritable value) throws IOException {
      context.getCounter(METHOD.aggregator_terminate).increment(1);
      context.write(new LongWritable(METHOD.aggregator_terminate.ordinal()), new Text(String.valueOf(value.get())));
      // Returning false never asks the aggregator to end the job, so stopping is left to other
      // settings such as the iteration limit.
      return false;
    }
  }
  
  public static class WorkerComputerClass extends WorkerComputer {

    @Override
    public void setup(WorkerContext context, Writable value) throws IOException {
      // A worker value of any other type fails setup with an IOException before the counter or
      // record is touched.
      if (!(value instanceof NullWritable)) {
        throw new IOException("worker value is not NullWritable");
      }
      context.getCounter(METHOD.workercomputer_setup).increment(1);
      context.write(new LongWritable(METHOD.workercomputer_setup.ordinal()), new Text("workercomputer_setup"));
    }

    @Override
    public void cleanup(WorkerContext context) throws IOException {
      context.getCounter(METHOD.workercomputer_cleanup).increment(1);
      context.write(new LongWritable(METHOD.workercomputer_cleanup.ordinal()), new Text("workercomputer_cleanup"));
    }
  }

  private static void printUsage() {
    System.out.println("Usage: <in> <out> [Max iterations (default 10)]");
    System.exit(-1);
  }

  public static void main(String[] args) throws IOException {
    // printUsage exits the process, so args[0] and args[1] are read only when both are present.
    if (args.length < 2) {
      printUsage();
    }

    GraphJob job = new GraphJob();
    job.setGraphLoaderClass(VertexReaderClass.class);
    job.setRuntimePartitioning(false);
    job.setVertexClass(VertexClass.class);
    job.setAggregatorClass(AggregatorClass.class);
    job.setWorkerComputerClass(WorkerComputerClass.class);
    job.addInput(new TableInfo(args[0]));
    job.addOutput(new TableInfo(args[1]));
    // The default limit is 10 iterations. An optional third argument overrides it, and parseInt
    // throws if that argument is not an int.
    job.setMaxIteration(10);

    if (args.length >= 3) {
      job.setMaxIteration(Integer.parseInt(args[2]));
    }

    // Elapsed time is measured around job.run and printed in seconds; for example, 2500 ms prints
    // 2.5.
    long startTime = System.currentTimeMillis();
    job.run();
    System.out.println("Job Finished in "
        + (System.currentTimeMillis() - startTime) / 1000.0 + " seconds");
  }
}
