/*
 * Records which attempt ran each worker's setup, compute and cleanup. Each stage writes the worker
 * id and the "odps.graph.node.attempt" setting (0 when unset) to the SETUP, COMPUTE and CLEANUP
 * tables. Worker 0 calls FailoverUtils.fail in setup while FailoverUtils.whenFail holds, so the
 * tables can show rows tagged with the attempt numbers seen before and after the failure. The job
 * takes five arguments: input, maximum iteration count and the three output tables.
 */
package com.aliyun.odps.graph.examples.functiontest.failover;

import com.aliyun.odps.Record;
import com.aliyun.odps.graph.ComputeContext;
import com.aliyun.odps.graph.GraphJob;
import com.aliyun.odps.graph.GraphLoader;
import com.aliyun.odps.graph.MutationContext;
import com.aliyun.odps.graph.Vertex;
import com.aliyun.odps.graph.WorkerContext;
import com.aliyun.odps.graph.examples.utils.METHOD;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.io.Writable;
import com.aliyun.odps.io.WritableComparable;

import java.io.IOException;

public class TestSetupOutputFailover {

    public static class MyLoader extends GraphLoader<LongWritable, LongWritable, LongWritable, LongWritable> {

        @Override
        public void load(LongWritable recordNum, Record record,
                MutationContext<LongWritable, LongWritable, LongWritable, LongWritable> context) throws IOException {
            MyVertex vertex = new MyVertex();
            // Vertex id is the record number alone, with no worker prefix.
            vertex.setId(recordNum);
            context.addVertexRequest(vertex);
        }
    }

    public static class MyVertex extends
            Vertex<LongWritable, LongWritable, LongWritable, LongWritable> {

        @Override
        public void setup(
                WorkerContext<LongWritable, LongWritable, LongWritable, LongWritable> context)
                throws IOException {
            // Attempt number of this worker node, defaulting to 0 when the setting is absent.
            int k = context.getConfiguration().getInt("odps.graph.node.attempt", 0);
            // Only worker 0 takes the failure path, chosen by id rather than by a "fail.workers"
            // list, which main never sets here.
            if (context.getWorkerId() == 0) {
                if (!FailoverUtils.whenFail(context.getConfiguration())) {
                    System.out.println("setup after failover");
                } else {
                    FailoverUtils.fail(context.getConfiguration(), METHOD.vertex_setup);
                }
            }
            // Written after the failure point, so an attempt that fails in setup never reaches
            // this write.
            context.write("SETUP",
                    new Text(String.valueOf(context.getWorkerId())),
                    new Text(String.valueOf(k)));
        }
        
        @Override
        public void compute(
                ComputeContext<LongWritable, LongWritable, LongWritable, LongWritable> context,
                Iterable<LongWritable> messages) throws IOException {
            int k = context.getConfiguration().getInt("odps.graph.node.attempt", 0);
            // One row per compute call, so the COMPUTE table gets a row for each vertex in each
            // superstep it runs.
            context.write("COMPUTE",
                    new Text(String.valueOf(context.getWorkerId())),
                    new Text(String.valueOf(k)));
        }

        @Override
        public void cleanup(
                WorkerContext<LongWritable, LongWritable, LongWritable, LongWritable> context)
                throws IOException {
            int k = context.getConfiguration().getInt("odps.graph.node.attempt", 0);
            // Cleanup row tagged the same way, showing which attempt finished the worker.
            context.write("CLEANUP",
                    new Text(String.valueOf(context.getWorkerId())),
                    new Text(String.valueOf(k)));
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 5) {
            System.err
                    .println("TestSetupOutputFailover <input> <Max iteration> <setup_output> <compute_output> <cleanup_output>");
            System.exit(1);
        }
        GraphJob job = new GraphJob();
        job.setRuntimePartitioning(false);
        job.setGraphLoaderClass(MyLoader.class);
        job.setVertexClass(MyVertex.class);

        job.addInput(new TableInfo(args[0]));
        job.addOutput(new TableInfo(args[2]), "SETUP");
        job.addOutput(new TableInfo(args[3]), "COMPUTE");
        job.addOutput(new TableInfo(args[4]), "CLEANUP");

        // args[1] must parse as an int, or Integer.parseInt throws NumberFormatException before
        // the job runs.
        job.setMaxIteration(Integer.parseInt(args[1]));
        
        job.run();
    }
}
