/*
 * Runs a graph job whose vertices do no work, to time the framework itself. The loader builds one
 * vertex per table row and marks a configured share of them halted. main passes the superstep
 * limit, the input and output tables and the halt percentage to the job.
 */
package com.aliyun.odps.graph.benchmark;

import com.aliyun.odps.Record;
import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.graph.ComputeContext;
import com.aliyun.odps.graph.GraphJob;
import com.aliyun.odps.graph.GraphLoader;
import com.aliyun.odps.graph.MutationContext;
import com.aliyun.odps.graph.Vertex;
import com.aliyun.odps.io.DoubleWritable;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.NullWritable;
import com.aliyun.odps.io.TableInfo;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

public class EmptyJobBenchmark {
  public static final String EMPTYJOB_HALT_VERTEX_PERCENT = "emptyjob.benchmark.halt.percent";

  public static class EmptyJobVertex extends Vertex<LongWritable, DoubleWritable,
    NullWritable, DoubleWritable> {
    /**
     * compute is empty, so vertices never halt here; the ones not halted at load stay active until
     * the superstep limit set in main.
     */
    @Override
    public void compute(
        ComputeContext<LongWritable, DoubleWritable, NullWritable, DoubleWritable> context,
        Iterable<DoubleWritable> messages) throws IOException {

    }
  }

  public static class EmptyJobVertexReader extends
    GraphLoader<LongWritable, DoubleWritable, NullWritable, DoubleWritable> {
    /**
     * Read in setup from the job setting written by main; 0 turns off halting at load time.
     */
    int haltVertexPercent = 0;
    public void setup(Configuration conf, int workerId, TableInfo inputTableInfo) throws IOException {
      haltVertexPercent = conf.getInt(EMPTYJOB_HALT_VERTEX_PERCENT, 0);
    }

    @Override
    public void load(
        LongWritable recordNum,
        Record record,
        MutationContext<LongWritable, DoubleWritable, NullWritable, DoubleWritable> context)
        throws IOException {
      EmptyJobVertex vertex = new EmptyJobVertex();
      vertex.setValue(new DoubleWritable(0));
      vertex.setId((LongWritable) record.get(0));
      String edges =  record.get(1).toString();

      if (haltVertexPercent > 0) {
        // Chooses by the last two decimal digits of the id. With 30, ids ending in 00 to 29 start
        // halted, which is about 30 percent of a dense id range.
        if (vertex.getId().get() % 100 < haltVertexPercent) {
          vertex.voteToHalt();
        }
      }

      if (!StringUtils.isEmpty(edges)) {
        // Each entry is either dest or dest:value. Only the part before the first colon is parsed,
        // and every edge gets a null value.
        String[] edgeArray = record.get(1).toString().split(",");
        for (int i = 0; i < edgeArray.length; ++i) {
          String[] item = edgeArray[i].split(":");
          vertex.addEdge(new LongWritable(Long.parseLong(item[0])),
              NullWritable.get());
        }
      }
      context.addVertexRequest(vertex);
    }
  }

  public static void main(String[] args) throws IOException {
    if (args.length != 4) {
      System.out
          .println("Usage: <maxSuperStep> <inputTable> <outputTable> <halt_vertex_percent>(0-100)");
      System.exit(-1);
    }

    GraphJob job = new GraphJob();
    job.setGraphLoaderClass(EmptyJobVertexReader.class);
    job.setVertexClass(EmptyJobVertex.class);
    job.setLoadingVertexResolverClass(AllowDuplicateEdgeLoadVertexResolver.class);
    job.setMaxIteration(Integer.parseInt(args[0]));
    job.addInput(new TableInfo(args[1]));
    job.addOutput(new TableInfo(args[2]));
    // Stored in the job configuration so that every loader's setup can read it back.
    job.setInt(EMPTYJOB_HALT_VERTEX_PERCENT, Integer.parseInt(args[3]));
    long startTime = System.currentTimeMillis();
    job.run();
    System.out.println("Job Finished in "
        + (System.currentTimeMillis() - startTime) / 1000.0 + " seconds");

  }
}
