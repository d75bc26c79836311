/*
 * Loads each record as a vertex and sends every vertex to partition 0. At cleanup, each worker
 * reports its local and global vertex and edge counts. The vertex id is the record number as text,
 * and the value is column 0 parsed as a long. Vertices compute nothing, so only loading,
 * partitioning and the counts matter. TestReaderVertexResolver settles duplicate ids at load time.
 */
package com.aliyun.odps.graph.examples.functiontest;

import com.aliyun.odps.Record;
import com.aliyun.odps.graph.ComputeContext;
import com.aliyun.odps.graph.GraphJob;
import com.aliyun.odps.graph.GraphLoader;
import com.aliyun.odps.graph.MutationContext;
import com.aliyun.odps.graph.Partitioner;
import com.aliyun.odps.graph.Vertex;
import com.aliyun.odps.graph.WorkerComputer;
import com.aliyun.odps.graph.WorkerContext;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.NullWritable;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.Text;

import java.io.IOException;

public class TestPartitioner {

  public static class WorkerComputerImpl extends WorkerComputer {

    @Override
    public void cleanup(WorkerContext context) throws IOException {
      // Writes four columns: this worker's vertex count, the total vertex count, this worker's
      // edge count and the total edge count. The loader adds no edges, so both edge counts
      // describe a graph without edges.
      context.write(new LongWritable(context.getWorkerNumVertices()),
          new LongWritable(context.getTotalNumVertices()), new LongWritable(
              context.getWorkerNumEdges()), new LongWritable(context.getTotalNumEdges()));
    }
  }

  public static class TestAggregatorVertex extends
      Vertex<Text, LongWritable, NullWritable, NullWritable> {

    /**
     * This is an empty compute, so the number of iterations is bounded only by the maxIteration
     * argument.
     */
    @Override
    public void compute(ComputeContext<Text, LongWritable, NullWritable, NullWritable> context,
        Iterable<NullWritable> messages) throws IOException {
    }
  }

  public static class TestAggregatorVertexReader extends
      GraphLoader<Text, LongWritable, NullWritable, NullWritable> {

    @Override
    public void load(
        LongWritable recordNum,
        Record record,
        MutationContext<Text, LongWritable, NullWritable, NullWritable> context)
        throws IOException {
      TestAggregatorVertex vertex = new TestAggregatorVertex();
      // The record number becomes the id as text. For example, record 5 becomes vertex "5".
      vertex.setId(new Text(String.valueOf(recordNum.get())));
      // Column 0 must be a Text holding a decimal long. Any other content makes parseLong throw
      // NumberFormatException.
      vertex.setValue(new LongWritable(Long.parseLong(((Text) record.get(0)).toString())));
      context.addVertexRequest(vertex);
      // Prints each loaded id and value to stdout, which makes loading visible in the worker logs.
      System.out.println("load vertex: " + vertex.getId() + " value: " + vertex.getValue());
    }

  }

  public static class AllToOnePartitioner extends Partitioner<Text> {

    @Override
    public int getPartition(Text key, int numPartitions) {
      // The method returns 0 whatever numPartitions is, so every vertex is placed on worker 0.
      return 0;
    }
  }

  private static void printUsage() {
    System.out.println("Usage: <in> <out> <maxIteration>");
    // The program exits with status -1 unless there are exactly three arguments: input, output and
    // maxIteration.
    System.exit(-1);
  }

  public static void main(String[] args) throws IOException {
    if (args.length != 3) {
      printUsage();
    }

    GraphJob job = new GraphJob();
    job.setWorkerComputerClass(WorkerComputerImpl.class);
    job.setGraphLoaderClass(TestAggregatorVertexReader.class);
    // If the same vertex id is added more than once during loading, the resolver keeps the first
    // vertex added.
    job.setLoadingVertexResolverClass(TestReaderVertexResolver.class);

    job.setPartitionerClass(AllToOnePartitioner.class);

    job.setVertexClass(TestAggregatorVertex.class);
    job.addInput(new TableInfo(args[0]));
    job.addOutput(new TableInfo(args[1]));
    job.setMaxIteration(Integer.parseInt(args[2]));

    long startTime = System.currentTimeMillis();
    job.run();
    System.out.println("Job Finished in "
        + (System.currentTimeMillis() - startTime) / 1000.0 + " seconds");
  }
}
