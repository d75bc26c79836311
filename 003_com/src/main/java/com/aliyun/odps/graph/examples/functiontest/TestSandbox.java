/*
 * A single-source shortest path graph job in which most user-supplied parts log an "Enter" line
 * with their METHOD label and call verifySandbox as soon as they are entered. These parts are the
 * loader, the resolver, the partitioner, the combiner, the vertex, the aggregator and the worker
 * computer. main wires every one of these classes into a GraphJob that reads one input table and
 * writes one output table, for at most four iterations. SSSPVertexReader builds SSSPVertex objects
 * from records. Each vertex relaxes its distance from vertex 0 and sends its distance plus the
 * edge weight along each edge, and MinLongCombiner keeps only the smallest message for each
 * target. Hooks called once per item run their check only once, guarded either by a one-shot flag
 * on the instance or by vertex id 0. Counters named by METHOD constants record that some of the
 * hooks ran.
 */
package com.aliyun.odps.graph.examples.functiontest;

import com.aliyun.odps.Record;
import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.graph.Aggregator;
import com.aliyun.odps.graph.Combiner;
import com.aliyun.odps.graph.ComputeContext;
import com.aliyun.odps.graph.DefaultLoadingVertexResolver;
import com.aliyun.odps.graph.Edge;
import com.aliyun.odps.graph.GraphJob;
import com.aliyun.odps.graph.GraphLoader;
import com.aliyun.odps.graph.MutationContext;
import com.aliyun.odps.graph.Partitioner;
import com.aliyun.odps.graph.Vertex;
import com.aliyun.odps.graph.VertexChanges;
import com.aliyun.odps.graph.WorkerComputer;
import com.aliyun.odps.graph.WorkerContext;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.io.Writable;
import com.aliyun.odps.mapreduce.examples.functiontest.TestUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * SSSP implementation, only used by the test suite for all current supported methods
 * are invoked and verified in sandbox.
 **/
public class TestSandbox {

  /**
   * Labels for each checked hook, used both in the "Enter" log lines and as counter names.
   */
  enum METHOD {
    GraphLoader_construct, GraphLoader_setup, GraphLoader_load,
    WorkerComputer_construct, WorkerComputer_setup, WorkerComputer_cleanup,
    Vertex_construct, Vertex_setup, Vertex_compute, Vertex_cleanup,
    Paritioner_construct, Paritioner_configure, Paritioner_getPartition,
    Combiner_construct, Combiner_configure, Combiner_combine,
    AggrValue_construct,
    Aggregator_construct, Aggregator_createStartupValue, Aggregator_createInitialValue, Aggregator_aggregate,
    Aggregator_merge, Aggregator_terminate,
    VertexResolver_construct, VertexResolver_configure, VertexResolver_resolve,
  };

  /**
   * Wraps the checked IOException in a RuntimeException, so constructors and overrides whose
   * signatures cannot throw it can still run the check. Callers pass null wherever they have no
   * configuration at hand.
   */
  public static void verifySandbox(Configuration conf) {
    try {
      TestUtils.verifySandbox(conf);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Simple worker computer, verifies the sandbox in each of its methods.
   */
  public static class WorkerComputerImpl extends WorkerComputer<Text> {
    /**
     * The constructor has no context yet, so it checks with a null configuration.
     */
    public WorkerComputerImpl() {
      System.err.println("Enter " + METHOD.WorkerComputer_construct);
      verifySandbox(null);
    }

    @Override
    public void setup(WorkerContext context, Text value)
        throws IOException {
      System.err.println("Enter " + METHOD.WorkerComputer_setup);
      verifySandbox(context.getConfiguration());
      // The counter records once per setup call that the worker hook actually ran.
      context.getCounter(METHOD.WorkerComputer_setup).increment(1);
    }

    public void cleanup(WorkerContext context)
        throws IOException {
      System.err.println("Enter " + METHOD.WorkerComputer_cleanup);
      verifySandbox(context.getConfiguration());
      context.getCounter(METHOD.WorkerComputer_cleanup).increment(1);
    }
  }

  /**
   * Simple SSSP vertex implementation.
   */
  public static class SSSPVertex extends
      Vertex<LongWritable, LongWritable, LongWritable, LongWritable> {

    /**
     * Starting at Long.MAX_VALUE means the first distance that compute finds is smaller and gets
     * stored.
     */
    public SSSPVertex() {
      setValue(new LongWritable(Long.MAX_VALUE));
    }

    public void setup(
        WorkerContext<LongWritable, LongWritable, LongWritable, LongWritable> context)
        throws IOException {
      // Only vertex 0 logs and checks, so the sandbox check runs once rather than once per vertex.
      if ((getId()).get() != 0) {
        return ;
      }
      System.err.println("Enter " + METHOD.Vertex_setup);
      verifySandbox(context.getConfiguration());
      context.getCounter(METHOD.Vertex_setup).increment(1);
    }

    public void compute(
        ComputeContext<LongWritable, LongWritable, LongWritable, LongWritable> context,
        Iterable<LongWritable> messages) throws IOException {
      if ((getId()).get() == 0) {
        System.err.println("Enter " + METHOD.Vertex_compute);
        verifySandbox(context.getConfiguration());
        context.getCounter(METHOD.Vertex_compute).increment(1);
      }
      // The source starts at 0. Other vertices start from Integer.MAX_VALUE, which is still below
      // the initial Long.MAX_VALUE, so with no messages they store it and forward it plus the edge
      // weight.
      long minDist = (getId()).get() == 0 ? 0 : Integer.MAX_VALUE;
      for (LongWritable msg : messages) {
        if (msg.get() < minDist) {
          minDist = msg.get();
        }
      }

      // For example, with a stored value of 10 and messages 7 and 12, minDist is 7. The vertex
      // stores 7 and sends 7 + w along each edge of weight w. If minDist is not smaller, the
      // vertex votes to halt.
      if (minDist < getValue().get()) {
        setValue(new LongWritable(minDist));
        for (Edge<LongWritable, LongWritable> edge : getEdges()) {
          context.sendMessage(edge.getDestVertexId(), new LongWritable(minDist
              + edge.getValue().get()));
        }
      } else {
        voteToHalt();
      }
    }

    public void cleanup(
        WorkerContext<LongWritable, LongWritable, LongWritable, LongWritable> context)
        throws IOException {
      if ((getId()).get() == 0) {
        System.err.println("Enter " + METHOD.Vertex_cleanup);
        verifySandbox(context.getConfiguration());
        context.getCounter(METHOD.Vertex_cleanup).increment(1);
      }
      // Every vertex writes its id and its final distance as one output record.
      context.write(getId(), getValue());
    }
  }

  /**
   * Aggregated value, holding the sum of all items and the number of all items, respectively.
   */
  public static class AggrValue implements Writable {
    /**
     * write and readFields must handle sum and count in the same order, or deserialized values
     * swap.
     */
    LongWritable sum; LongWritable count;
    /**
     * Both fields start at zero so a fresh value can be summed into directly.
     */
    public AggrValue()  { sum=new LongWritable(0); count=new LongWritable(0); 
      System.err.println("Enter " + METHOD.AggrValue_construct);
      verifySandbox(null);      
    }
    @Override
    public void write(DataOutput out) throws IOException {
      sum.write(out); 
      count.write(out);
    }
    @Override
    public void readFields(DataInput in) throws IOException {
      sum.readFields(in); 
      count.readFields(in);
    }      
  }
  public static class AggregatorImpl extends Aggregator<AggrValue> {
    /**
     * One-shot flags make aggregate and merge log and check only on their first call on this
     * instance.
     */
    private boolean aggregate_flag = false;
    private boolean merge_flag = false;

    public AggregatorImpl() {
      System.err.println("Enter " + METHOD.Aggregator_construct);
      verifySandbox(null);
    }


    @Override
    public AggrValue createStartupValue(WorkerContext context) throws IOException {
      System.err.println("Enter " + METHOD.Aggregator_createStartupValue);
      context.getCounter(METHOD.Aggregator_createStartupValue).increment(1);
      verifySandbox(context.getConfiguration());
      return null;
    }


    @Override
    public AggrValue createInitialValue(WorkerContext context) throws IOException {
      // Only superstep 0 logs and counts, but a new zeroed AggrValue is returned every superstep.
      if (context.getSuperstep() == 0) {
        System.err.println("Enter " + METHOD.Aggregator_createInitialValue);
        context.getCounter(
            METHOD.Aggregator_createInitialValue).increment(1);
        verifySandbox(context.getConfiguration());
      }
      return new AggrValue();
    }

    @Override
    public void aggregate(AggrValue value, Object item) {
      // will be called every time.
      if (!aggregate_flag) {
        aggregate_flag = true;
        System.err.println("Enter " + METHOD.Aggregator_aggregate);
        verifySandbox(null);
      }
      // The item must be a Long, or the cast throws ClassCastException. For example, sum 5 and
      // count 2 with item 3 become sum 8 and count 3.
      value.sum.set(value.sum.get() + (Long) item);
      value.count.set(value.count.get() + 1);
    }

    @Override
    public void merge(AggrValue value, AggrValue partial) {
      if (!merge_flag) {
        merge_flag = true;
        System.err.println("Enter " + METHOD.Aggregator_merge);
        verifySandbox(null);
      }
      // Adds the partial sum and count to the running ones, so merging sum 8 count 3 with sum 2
      // count 1 gives sum 10 count 4.
      value.sum.set(value.sum.get() + partial.sum.get());
      value.count.set(value.count.get() + partial.count.get());
    }


    @Override
    public boolean terminate(WorkerContext context, AggrValue value) throws IOException {
      if (context.getSuperstep() == 0) {
        System.err.println("Enter " + METHOD.Aggregator_merge);
        verifySandbox(context.getConfiguration());
        context.getCounter(
            METHOD.Aggregator_terminate).increment(1);
      }
      System.err.println("terminate invoked");
      // Returning false never asks for the job to stop here, so the run ends through halted
      // vertices or the iteration cap set in main.
      return false;
    }
  }

  /**
   * Simple combiner class, only output the minimum one of messages to a vertex.
   */
  public static class MinLongCombiner extends Combiner<LongWritable, LongWritable> {
    private boolean flag = false;

    public MinLongCombiner() {
      System.err.println("Enter " + METHOD.Combiner_construct);
      verifySandbox(null);
    }

    @Override
    public void configure(Configuration job) throws IOException {
      System.err.println("Enter " + METHOD.Combiner_configure);
      verifySandbox(job);
    }

    @Override
    public void combine(LongWritable key, LongWritable combinedValue, LongWritable messageValue) throws IOException {
      if (!flag) {
        System.err.println("Enter " + METHOD.Combiner_combine);
        verifySandbox(null);
        flag = true;
      }
      // Keeps the minimum in place: combined value 9 and message 4 leave 4.
      if (combinedValue.get() > messageValue.get()) {
        combinedValue.set(messageValue.get());
      }
    }
  }

  /**
   * Simple partitioner class, partition by the remainder of the vertex id hash
   */
  public static class PartitionerImpl extends Partitioner<LongWritable> {
    private boolean flag = false;

    public PartitionerImpl() {
      System.err.println("Enter " + METHOD.Paritioner_construct);
      verifySandbox(null);
    }

    @Override
    public void configure(Configuration job) throws IOException {
      System.err.println("Enter " + METHOD.Paritioner_configure);
      verifySandbox(null);
    }

    @Override
    public int getPartition(LongWritable key, int partitionNum) {
      if (!flag) {
        System.err.println("Enter " + METHOD.Paritioner_getPartition);
        verifySandbox(null);
        flag = true;
      }
      // The remainder lies in (-partitionNum, partitionNum), so abs puts it in [0, partitionNum).
      // For example, hash -7 with 3 partitions gives -1, then 1.
      return Math.abs(key.hashCode() % partitionNum);
    }
  }

  /**
   * Simple vertex resolver class
   */
  public static class VertexResolverImpl extends DefaultLoadingVertexResolver<LongWritable,LongWritable,LongWritable,LongWritable> {
    private boolean flag = false;

    public VertexResolverImpl() {
      System.err.println("Enter " + METHOD.VertexResolver_construct);
      verifySandbox(null);
    }

    @Override
    public void configure(Configuration conf) throws IOException {
      // The default resolver is configured first, so the resolve call below it has its settings.
      super.configure(conf);
      System.err.println("Enter " + METHOD.VertexResolver_configure);
      verifySandbox(null);
    }

    @Override
    public Vertex<LongWritable, LongWritable, LongWritable, LongWritable> resolve(
            LongWritable vertexId,
            Vertex<LongWritable, LongWritable, LongWritable, LongWritable> vertex,
            VertexChanges<LongWritable, LongWritable, LongWritable, LongWritable> vertexChanges,
            boolean hasMessages) throws IOException {
      if (!flag) {
        System.err.println("Enter " + METHOD.VertexResolver_resolve);
        verifySandbox(null);
        flag = true;
      }
      // Resolution itself is left entirely to the default loading resolver.
      return super.resolve(vertexId, vertex, vertexChanges, hasMessages);
    }
  }

  /**
   * Vertex reader, create vertex from a table record.
   */
  public static class SSSPVertexReader
      extends
      GraphLoader<LongWritable, LongWritable, LongWritable, LongWritable> {
    public SSSPVertexReader() {
      System.err.println("Enter " + METHOD.GraphLoader_construct);
      verifySandbox(null);
    }

    @Override
    public void setup(Configuration conf, int slice,
        TableInfo tableInfo) throws IOException {
      System.err.println("Enter " + METHOD.GraphLoader_setup);
      verifySandbox(conf);
    }

    public void load(LongWritable recordNum, Record record,
        MutationContext<LongWritable, LongWritable, LongWritable, LongWritable> context)
        throws IOException {

      // Column 0 is the vertex id. Column 1 is an edge list such as "1:3,2:5", which gives an edge
      // to vertex 1 with weight 3 and an edge to vertex 2 with weight 5. An empty or malformed
      // token makes parseLong or the index into splits throw.
      LongWritable vertexId = (LongWritable) record.get(0);
      if ((vertexId).get() == 0) {
        System.err.println("Enter " + METHOD.GraphLoader_load);
        verifySandbox(null);
      }
      SSSPVertex vertex = new SSSPVertex();
      vertex.setId(vertexId);
      String[] edges = record.get(1).toString().split(",");
      for (int i = 0; i < edges.length; i++) {
        String[] splits = edges[i].split(":");
        vertex.addEdge(new LongWritable(Long.parseLong(splits[0])), new LongWritable(
            Long.parseLong(splits[1])));
      }

      // The vertex is submitted as an add request, not inserted directly.
      context.addVertexRequest(vertex);
    }
  }

  public static void main(String[] args) throws IOException {
    // args[0] is taken as the input table and args[1] as the output table.
    if (args.length < 2) {
      System.out.println("Usage: <startnode> <input> <output>");
      System.exit(-1);
    }

    GraphJob job = new GraphJob();
    job.setWorkerComputerClass(WorkerComputerImpl.class);
    job.setGraphLoaderClass(SSSPVertexReader.class);
    job.setLoadingVertexResolverClass(VertexResolverImpl.class);
    job.setPartitionerClass(PartitionerImpl.class);
    job.setVertexClass(SSSPVertex.class);
    job.setAggregatorClass(AggregatorImpl.class);
    job.setCombinerClass(MinLongCombiner.class);
    job.addInput(new TableInfo(args[0]));
    job.addOutput(new TableInfo(args[1]));

    // At most four supersteps run.
    job.setMaxIteration(4);
    job.run();
  }

}
