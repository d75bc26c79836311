/*
 * Runs a graph job in which one chosen callback can be made to fail, so that task retries can be
 * exercised. The callback is chosen by the "method" setting, which comes from args[3]. Each
 * component compares that setting with its own METHOD constant. For callbacks tied to a worker, it
 * also asks FailoverUtils.isFail about that worker before calling FailoverUtils.fail. Vertex ids
 * have the form "workerId_recordNum", so the partitioner, combiner and resolver, which get no
 * worker context, read the worker id from the id prefix. Apart from the failure hooks, each vertex
 * messages one mirror vertex every superstep and passes its id to a per-worker counting
 * aggregator.
 */
package com.aliyun.odps.graph.examples.functiontest.failover;

import com.aliyun.odps.Record;
import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.graph.Aggregator;
import com.aliyun.odps.graph.Combiner;
import com.aliyun.odps.graph.ComputeContext;
import com.aliyun.odps.graph.GraphJob;
import com.aliyun.odps.graph.GraphLoader;
import com.aliyun.odps.graph.MutationContext;
import com.aliyun.odps.graph.Partitioner;
import com.aliyun.odps.graph.Vertex;
import com.aliyun.odps.graph.VertexChanges;
import com.aliyun.odps.graph.VertexResolver;
import com.aliyun.odps.graph.WorkerComputer;
import com.aliyun.odps.graph.WorkerContext;
import com.aliyun.odps.graph.examples.utils.METHOD;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.MapWritable;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.io.Tuple;
import com.aliyun.odps.io.Writable;

import java.io.IOException;
import java.util.Iterator;

public class TestMaxAttempts {

  /**
   * Creates one vertex per input record, named after the loading worker and the record number.
   */
  public static class MyLoader
      extends GraphLoader<Text, Tuple, LongWritable, LongWritable> {
    /**
     * Kept as a string because it is concatenated into every vertex id; load parses it back to an
     * int for isFail.
     */
    private String workerId;
    /**
     * Saved in setup because load receives no configuration of its own.
     */
    private Configuration conf;

    @Override
    public void setup(Configuration conf, int workerId, TableInfo graphTableInfo)
        throws IOException {
      this.workerId = String.valueOf(workerId);
      this.conf = conf;
      // Both fields are set before the failure check, so load has them whenever setup returns
      // normally.
      if (conf.get("method").equals(METHOD.graphloader_setup.toString())) {
        if (FailoverUtils.isFail(conf, workerId)) {
          FailoverUtils.fail(conf, METHOD.graphloader_setup);
        }
      }
    }

    @Override
    public void load(LongWritable recordNum, Record record,
                     MutationContext<Text, Tuple, LongWritable, LongWritable> mutationContext)
        throws IOException {
      // The vertex is requested before the failure check, so on a failing record its add request
      // has already been issued.
      MyVertex vertex = new MyVertex();
      // Example: worker 2, record 7 gives the id "2_7".
      vertex.setId(new Text(workerId + "_" + recordNum.toString()));
      mutationContext.addVertexRequest(vertex);
      if (conf.get("method").equals(METHOD.graphloader_load.toString())) {
        if (FailoverUtils.isFail(conf, Integer.parseInt(workerId))) {
          FailoverUtils.fail(conf, METHOD.graphloader_load);
        }
      }
    }
  }

  public static class MyPartitioner extends Partitioner<Text> {
    private Configuration conf;

    @Override
    public void configure(Configuration conf) throws IOException {
      this.conf = conf;
      // This hook fails whenever the method matches, with no isFail check and so no choice of
      // worker.
      if (conf.get("method").equals(METHOD.partitioner_configure.toString())) {
        FailoverUtils.fail(conf, METHOD.partitioner_configure);
      }
    }

    @Override
    public int getPartition(Text key, int numTasks) {
      if (conf.get("method").equals(METHOD.partitioner_getPartition.toString())) {
        // The worker id is the id prefix before '_'; for example "3_12" gives 3.
        if (FailoverUtils.isFail(conf, Integer.parseInt(key.toString().split("_")[0]))) {
          FailoverUtils.fail(conf, METHOD.partitioner_getPartition);
        }
      }
      // The remainder of a negative hash lies between -numTasks and 0, so abs keeps the result in
      // 0..numTasks-1. For example, a hash of -7 with 3 tasks gives a remainder of -1 and
      // therefore partition 1.
      return Math.abs(key.hashCode() % numTasks);
    }
  }

  public static class MyCombiner extends Combiner<Text, LongWritable> {
    private Configuration conf;

    @Override
    public void configure(Configuration conf) throws IOException {
      this.conf = conf;
      // Like the partitioner's configure, this fails whenever the method matches, for every
      // worker.
      if (conf.get("method").equals(METHOD.combiner_configure.toString())) {
        FailoverUtils.fail(conf, METHOD.combiner_configure);
      }
    }

    @Override
    public void combine(Text key, LongWritable combinedMessage,
                        LongWritable messageToCombine) throws IOException {
      if (conf.get("method").equals(METHOD.combiner_combine.toString())) {
        if (FailoverUtils.isFail(conf, Integer.parseInt(key.toString().split("_")[0]))) {
          FailoverUtils.fail(conf, METHOD.combiner_combine);
        }
      }
      // Keeps only the latest message value; since every vertex sends 1, the combined message
      // stays 1.
      combinedMessage.set(messageToCombine.get());
    }
  }

  /**
   * Holds no state and exists only for its setup and cleanup failure hooks.
   */
  public static class MyWorkerComputer extends WorkerComputer<LongWritable> {
    @Override
    public void setup(WorkerContext context, LongWritable value) throws IOException {
      Configuration conf = context.getConfiguration();
      if (conf.get("method").equals(METHOD.workercomputer_setup.toString())) {
        if (FailoverUtils.isFail(conf, context.getWorkerId())) {
          FailoverUtils.fail(conf, METHOD.workercomputer_setup);
        }
      }
    }

    @Override
    public void cleanup(WorkerContext context) throws IOException {
      Configuration conf = context.getConfiguration();
      if (conf.get("method").equals(METHOD.workercomputer_cleanup.toString())) {
        if (FailoverUtils.isFail(conf, context.getWorkerId())) {
          FailoverUtils.fail(conf, METHOD.workercomputer_cleanup);
        }
      }
    }

  }

  public static class MyAggregator extends Aggregator<MapWritable> {
    @Override
    public MapWritable createInitialValue(WorkerContext context) throws IOException {
      // Fails on every worker when the method matches; otherwise each worker starts from an empty
      // map of worker id to count.
      if (context.getConfiguration().get("method").equals(
          METHOD.aggregator_createInitialValue.toString())) {
        FailoverUtils.fail(context.getConfiguration(), METHOD.aggregator_createInitialValue);
      }
      return new MapWritable();
    }

    @Override
    public void aggregate(MapWritable value, Object item) throws IOException {
      LongWritable count;
      // Items are vertex ids passed from compute through context.aggregate, and the prefix before
      // '_' becomes the map key.
      String[] ids = ((Text) item).toString().split("_");
      LongWritable workerId = new LongWritable(Long.parseLong(ids[0]));
      // The first id for a worker stores 0 and each later one adds 1, so the stored count is
      // occurrences minus one. For example, the ids "2_0", "2_1" and "2_5" leave 2 under key 2.
      if ((count = (LongWritable) value.get(workerId)) == null) {
        value.put(workerId, new LongWritable(0));
      } else {
        count.set(count.get() + 1);
      }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void merge(MapWritable value, MapWritable partial) throws IOException {
      LongWritable count;
      Iterator<Writable> it = partial.keySet().iterator();
      while (it.hasNext()) {
        Object key = it.next();
        // A key missing from value takes the partial's LongWritable object itself; a key already
        // present is summed in place, so 2 and 3 give 5.
        if ((count = (LongWritable) value.get(key)) == null) {
          value.put((Writable) key, partial.get(key));
        } else {
          count.set(count.get() + ((LongWritable) (partial.get(key))).get());
        }
      }
    }

    @Override
    public boolean terminate(WorkerContext context, MapWritable value)
        throws IOException {
      if (context.getConfiguration().get("method").equals(
          METHOD.aggregator_terminate.toString())) {
        if (FailoverUtils.isFail(context.getConfiguration(), context.getWorkerId())) {
          FailoverUtils.fail(context.getConfiguration(), METHOD.aggregator_terminate);
        }
      }
      // Returning false never asks to stop, and vertices never halt, so the job runs until the max
      // iteration taken from args[1].
      return false;
    }
  }

  public static class MyVertex
      extends Vertex<Text, Tuple, LongWritable, LongWritable> {
    @Override
    public void setup(
        WorkerContext<Text, Tuple, LongWritable, LongWritable> context)
        throws IOException {
      if (context.getConfiguration().get("method").equals(METHOD.vertex_setup.toString())) {
        if (FailoverUtils.isFail(context.getConfiguration(), context.getWorkerId())) {
          FailoverUtils.fail(context.getConfiguration(), METHOD.vertex_setup);
        }
      }
    }

    @Override
    public void compute(
        ComputeContext<Text, Tuple, LongWritable, LongWritable> context,
        Iterable<LongWritable> messages) throws IOException {
      if (context.getConfiguration().get("method").equals(METHOD.vertex_compute.toString())) {
        long superstep = context.getSuperstep();
        // Read with getInt and a default of Integer.MAX_VALUE, so without the optional fifth
        // argument the superstep condition is in effect never met.
        long failSuperStep = context.getConfiguration().getInt(
            "exception.superstep", Integer.MAX_VALUE);
        if (superstep >= failSuperStep
            && FailoverUtils.isFail(context.getConfiguration(), context.getWorkerId())) {
          FailoverUtils.fail(context.getConfiguration(), METHOD.vertex_compute);
        }
      }
      // The int arithmetic is evaluated before the string concatenation, so each worker targets
      // its mirror. With 4 workers, worker 0 sends to "3_0" and worker 3 sends to "0_0".
      context.sendMessage(
          new Text(context.getNumWorkers() - context.getWorkerId() - 1 + "_" + "0"),
          new LongWritable(1));
      // Passes this vertex's id to MyAggregator.aggregate, which counts it under its worker
      // prefix.
      context.aggregate(this.getId());
    }

    public void cleanup(WorkerContext<Text, Tuple, LongWritable, LongWritable> context)
        throws IOException {
      if (context.getConfiguration().get("method").equals(METHOD.vertex_cleanup.toString())) {
        if (FailoverUtils.isFail(context.getConfiguration(), context.getWorkerId())) {
          FailoverUtils.fail(context.getConfiguration(), METHOD.vertex_cleanup);
        }
      }
    }
  }

  public static class MyComputingVertexResolver
      extends VertexResolver<Text, Tuple, LongWritable, LongWritable> {

    /**
     * Set only after the configure failure check, so resolve depends on configure having returned.
     */
    private Configuration conf;
    @Override
    public void configure(Configuration conf) throws IOException {
      if (conf.get("method").equals(METHOD.compute_vertexresolver_configure.toString())) {
        FailoverUtils.fail(conf, METHOD.compute_vertexresolver_configure);
      }
      this.conf = conf;
    }

    @Override
    public Vertex<Text, Tuple, LongWritable, LongWritable> resolve(Text id,
                                                                   Vertex<Text, Tuple, LongWritable, LongWritable> vertex,
                                                                   VertexChanges<Text, Tuple, LongWritable, LongWritable> vertexChanges,
                                                                   boolean hasMessages) throws IOException {
      // Each resolved id gets a fresh MyVertex with only its id set; the passed vertex, its
      // changes and hasMessages are not consulted.
      MyVertex v = new MyVertex();
      v.setId(id);

      if (conf.get("method").equals(METHOD.compute_vertexresolver_resolve.toString())) {
        if (FailoverUtils.isFail(conf, Integer.parseInt(id.toString().split("_")[0]))) {
          FailoverUtils.fail(conf, METHOD.compute_vertexresolver_resolve);
        }
      }
      return v;
    }
  }

  @SuppressWarnings("deprecation")
  public static void main(String[] args) throws IOException {
    // Four arguments are required. The optional fifth is the superstep from which vertex_compute
    // may fail.
    if (args.length < 4) {
      System.err
          .println("TestMaxAttemps <input> <Max iteration> <failworkers> <method> [exception superstep]");
      System.exit(1);
    }

    GraphJob job = new GraphJob();
    //set graph loaders
    job.setGraphLoaderClass(MyLoader.class);
    //set vertex class
    job.setVertexClass(MyVertex.class);
    //set aggregator
    job.setAggregatorClass(MyAggregator.class);
    //set partitioner
    job.setPartitionerClass(MyPartitioner.class);
    job.setWorkerComputerClass(MyWorkerComputer.class);
    //set combiner
    job.setCombinerClass(MyCombiner.class);
    job.setComputingVertexResolverClass(MyComputingVertexResolver.class);
    //set inputs
    job.addInput(new TableInfo(args[0]));
    job.setMaxIteration(Integer.parseInt(args[1]));
    // Both values go into the job configuration, which every component above reads through conf or
    // context.getConfiguration().
    job.set("fail.workers", args[2]);
    job.set("method", args[3]);
    if (args.length > 4) {
      job.setLong("exception.superstep", Long.parseLong(args[4]));
    }

    //run the job
    job.run();
  }
}
