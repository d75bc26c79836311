/*
 * Runs a one-iteration graph job in which each vertex calls the shared TestUtils check on the job
 * configuration in both setup and compute, and then writes its id and value to the output at
 * cleanup. VertexReader turns each input record into a TestVertex with outgoing edges. main needs
 * three arguments and reads the input and output tables from the second and third.
 */
package com.aliyun.odps.graph.examples.functiontest;

import com.aliyun.odps.Record;
import com.aliyun.odps.graph.ComputeContext;
import com.aliyun.odps.graph.GraphJob;
import com.aliyun.odps.graph.GraphLoader;
import com.aliyun.odps.graph.MutationContext;
import com.aliyun.odps.graph.Vertex;
import com.aliyun.odps.graph.WorkerContext;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.mapreduce.examples.functiontest.TestUtils;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Test worker security manager.
 */
@SuppressWarnings({"rawtypes"})
public class TestNetWorkSecurity {

  public static final Log LOG = LogFactory.getLog(TestNetWorkSecurity.class);

  public static class TestVertex extends Vertex<LongWritable, LongWritable, LongWritable, LongWritable> {

    /**
     * Every vertex starts with value Long.MAX_VALUE, and nothing in this class changes it, so
     * cleanup writes that value for each id.
     */
    public TestVertex() {
      // init vertex value here
      setValue(new LongWritable(Long.MAX_VALUE));
    }

    @Override
    public void setup(
        WorkerContext<LongWritable, LongWritable, LongWritable, LongWritable> ctx)
        throws IOException {
      TestUtils.testNetWorkerSecrityByLeichi(ctx.getConfiguration());
      return;
    }

    @Override
    public void compute(
        ComputeContext<LongWritable, LongWritable, LongWritable, LongWritable> ctx,
        Iterable<LongWritable> messages) throws IOException {

      TestUtils.testNetWorkerSecrityByLeichi(ctx.getConfiguration());
      // The vertex halts after its first compute, and the job allows only one iteration anyway.
      voteToHalt();
    }

    @Override
    public void cleanup(
        WorkerContext<LongWritable, LongWritable, LongWritable, LongWritable> ctx)
        throws IOException {
      // Output rows are (vertex id, vertex value).
      ctx.write(this.getId(), this.getValue());
    }
  }

  public static class VertexReader extends
      GraphLoader<LongWritable, LongWritable, LongWritable, LongWritable> {

    @Override
    public void load(
        LongWritable recordNum,
        Record record,
        MutationContext<LongWritable, LongWritable, LongWritable, LongWritable> context)
        throws IOException {
      TestVertex vertex = new TestVertex();
      vertex.setId((LongWritable) record.get(0));
      // Column 1 holds comma-separated "target:weight" pairs. For example, "2:5,3:7" adds an edge
      // to 2 with weight 5 and an edge to 3 with weight 7. An empty string or a pair without a
      // colon makes parseLong or tuple[1] throw.
      String[] edges = record.get(1).toString().split(",");
      for (int i = 0; i < edges.length; i++) {
        String[] tuple = edges[i].split(":");
        vertex.addEdge(new LongWritable(Long.parseLong(tuple[0])),
            new LongWritable(Long.parseLong(tuple[1])));
      }
      context.addVertexRequest(vertex);
    }
  }

  public static void main(String[] args) throws IOException {
    if (args.length < 3) {
      System.out.println("Usage: <startnode> <input> <output>");
      // The program exits with status -1 when it gets fewer than three arguments.
      System.exit(-1);
    }

    GraphJob job = new GraphJob();
    job.setGraphLoaderClass(VertexReader.class);
    job.setVertexClass(TestVertex.class);
    job.setMaxIteration(1);
    job.addInput(new TableInfo(args[1]));
    job.addOutput(new TableInfo(args[2]));

    long startTime = System.currentTimeMillis();
    job.run();
    System.out.println("Job Finished in "
        + (System.currentTimeMillis() - startTime) / 1000.0 + " seconds");
  }
}
