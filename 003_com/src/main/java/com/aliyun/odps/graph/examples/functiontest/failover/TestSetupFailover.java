/*
 * Checks that flags set in the job Configuration by the loader are still seen by vertex setup and
 * compute when a failure is injected in vertex setup. MyLoader.setup sets "loader.setup" and each
 * load call sets "loader.load". MyVertex.setup requires both before it sets "vertex.setup", and
 * compute requires all three. Either one throws IOException with an ODPS-0730001 message when a
 * flag is missing. Counters keyed by worker id count how often setup and compute ran on each
 * worker.
 */
package com.aliyun.odps.graph.examples.functiontest.failover;

import com.aliyun.odps.Record;
import com.aliyun.odps.conf.Configuration;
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
import com.aliyun.odps.io.Tuple;
import com.aliyun.odps.io.WritableComparable;

import java.io.IOException;

public class TestSetupFailover {

    public static class MyLoader extends GraphLoader<Text, Tuple, LongWritable, LongWritable> {

        private String workerId;

        @Override
        public void setup(Configuration conf, int workerIndex, TableInfo info) {
            this.workerId = String.valueOf(workerIndex);
            // Flag set on the loader's configuration; vertex setup and compute later read it back
            // and throw if it is not visible there.
            conf.setBoolean("loader.setup", true);
        }

        @Override
        public void load(LongWritable recordNum, Record record,
                MutationContext<Text, Tuple, LongWritable, LongWritable> context) throws IOException {
            MyVertex vertex = new MyVertex();
            vertex.setId(new Text(workerId + "_" + recordNum.toString()));
            context.addVertexRequest(vertex);
            // Set once per loaded record; repeating it is harmless since the value is always true.
            context.getConfiguration().setBoolean("loader.load", true);
        }
    }

    public static class MyVertex extends Vertex<Text, Tuple, LongWritable, LongWritable> {

        @Override
        public void setup(
                WorkerContext<Text, Tuple, LongWritable, LongWritable> context)
                throws IOException {
            Configuration configuration = context.getConfiguration();
            // Only workers listed for failure take this branch: while whenFail holds they call
            // FailoverUtils.fail, and on the later pass they print a line instead and go on to the
            // checks below.
            if (FailoverUtils.isFail(configuration, context.getWorkerId())) {
                if (FailoverUtils.whenFail(configuration)) {
                    FailoverUtils.fail(configuration, METHOD.vertex_setup);
                } else {
                    System.out.println("setup after failover");
                }
            }
            // Counted before the flag check, so a setup that then throws on a missing flag is
            // still counted.
            context.getCounter("worker_setup", String.valueOf(context.getWorkerId())).increment(1L);
            if (context.getConfiguration().getBoolean("loader.load", false) &&
                    context.getConfiguration().getBoolean("loader.setup", false)) {
                context.getConfiguration().setBoolean("vertex.setup", true);
            } else {
                throw new IOException("ODPS-0730001: loader.load or loader.setup is false");
            }
        }
        
        @Override
        public void compute(
                ComputeContext<Text, Tuple, LongWritable, LongWritable> context,
                Iterable<LongWritable> messages) throws IOException {

            context.getCounter("worker_compute", String.valueOf(context.getWorkerId())).increment(1L);
            // Empty branch on purpose: compute only verifies that all three flags reached this
            // worker's configuration.
            if (context.getConfiguration().getBoolean("vertex.setup", false) &&
                    context.getConfiguration().getBoolean("loader.setup", false) &&
                    context.getConfiguration().getBoolean("loader.load", false)) {
               // do nothing
            } else {
                throw new IOException("ODPS-0730001: loader.load or loader.setup or vertex.setup is false");
            }
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err
                    .println("TestComputeFailover <input> <Max iteration> [failWorkers]");
            System.exit(1);
        }
        GraphJob job = new GraphJob();
        job.setGraphLoaderClass(MyLoader.class);
        job.setVertexClass(MyVertex.class);

        job.addInput(new TableInfo(args[0]));

        job.setMaxIteration(Integer.parseInt(args[1]));

        // Defaults to worker "0" when the third argument is absent.
        String failWorkers = "0";
        if (args.length > 2) {
            failWorkers = args[2];
        }
        job.set("fail.workers", failWorkers);
        
        job.run();
    }
}
