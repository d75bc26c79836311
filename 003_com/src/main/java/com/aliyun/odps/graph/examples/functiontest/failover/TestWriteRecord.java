/*
 * Runs a ten-superstep job in which a failure can be injected into each hook of the loader,
 * vertex, aggregator and worker computer. Each hook except the loader's first writes a row naming
 * itself to the single output table. Each hook then passes its own METHOD constant, with the
 * "method" setting taken from args[2], to FailoverUtils.whenFail. It also requires
 * FailoverUtils.isFail for its worker under "fail.workers" before calling FailoverUtils.fail.
 * Compute also adds 1 per call to AggregatorClass, whose terminate never ends the job early.
 */
package com.aliyun.odps.graph.examples.functiontest.failover;

import com.aliyun.odps.Record;
import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.graph.Aggregator;
import com.aliyun.odps.graph.ComputeContext;
import com.aliyun.odps.graph.GraphJob;
import com.aliyun.odps.graph.GraphLoader;
import com.aliyun.odps.graph.MutationContext;
import com.aliyun.odps.graph.Vertex;
import com.aliyun.odps.graph.WorkerComputer;
import com.aliyun.odps.graph.WorkerContext;
import com.aliyun.odps.graph.examples.utils.METHOD;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.NullWritable;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.io.Writable;
import com.aliyun.odps.io.WritableComparable;

import java.io.IOException;

/**
 * 用于表明多次写记录时, fail over的可恢复性
 * ******************************************************
 * 可注入错误的类及其方法：loader   setup load
 *                        vertex  setup compute cleanup
 *                        aggregator   createInitialValue terminate
 *                        workercomputer setup cleanup
 */
public class TestWriteRecord {

    public static class MyLoader extends
            GraphLoader<Text, Text, NullWritable, NullWritable> {
        /**
         * Saved in setup because load reads the worker index and configuration from these fields,
         * so setup must run before load.
         */
        private int workerId;
        private Configuration conf;

        @Override
        public void setup(Configuration conf, int workerId, TableInfo tableInfo) {
            this.workerId = workerId;
            this.conf = conf;
            if (FailoverUtils.whenFail(conf, METHOD.graphloader_setup)) {
                if (FailoverUtils.isFail(conf, workerId)) {
                    FailoverUtils.fail(conf, METHOD.graphloader_setup);
                }
            }
        }

        @Override
        public void load(LongWritable recordNum, Record record,
                MutationContext<Text, Text, NullWritable, NullWritable> context) throws IOException {
            VertexClass vc = new VertexClass();
            // Id joins worker index and record number with "_"; the vertex has no value or edges.
            vc.setId(new Text(workerId + "_" + recordNum.toString()));
            context.addVertexRequest(vc);
            // Checked after the vertex request is added, so a failure here comes after this
            // record's vertex was requested.
            if (FailoverUtils.whenFail(conf, METHOD.graphloader_load)) {
                if (FailoverUtils.isFail(conf, workerId)) {
                    FailoverUtils.fail(conf, METHOD.graphloader_load);
                }
            }
        }
    }
    public static class VertexClass extends
            Vertex<Text, Text, NullWritable, NullWritable> {

        @Override
        public void setup(WorkerContext<Text, Text, NullWritable, NullWritable> context)
                throws IOException {
            // Row written before the injection check, so an attempt that fails in this hook has
            // already issued its write; every hook below keeps the same order.
            context.write(new Text(METHOD.vertex_setup.toString()));
            Configuration conf = context.getConfiguration();
            if (FailoverUtils.whenFail(conf, METHOD.vertex_setup)) {
                if (FailoverUtils.isFail(conf, context.getWorkerId())) {
                    FailoverUtils.fail(conf, METHOD.vertex_setup);
                }
            }
        }

        @Override
        public void compute(ComputeContext<Text, Text, NullWritable, NullWritable> context, Iterable<NullWritable> messages)
                throws IOException {
            context.write(new Text(METHOD.vertex_compute.toString()));

            // Adds 1 per compute call; AggregatorClass.aggregate casts the item to Long, so the
            // boxed Long type here must match.
            context.aggregate(Long.valueOf(1));
            Configuration conf = context.getConfiguration();
            if (FailoverUtils.whenFail(conf, METHOD.vertex_compute)) {
                if (FailoverUtils.isFail(conf, context.getWorkerId())) {
                    FailoverUtils.fail(conf, METHOD.vertex_compute);
                }
            }
        }

        @Override
        public void cleanup(WorkerContext<Text, Text, NullWritable, NullWritable> context)
                throws IOException {
            context.write(new Text(METHOD.vertex_cleanup.toString()));
            Configuration conf = context.getConfiguration();
            if (FailoverUtils.whenFail(conf, METHOD.vertex_cleanup)) {
                if (FailoverUtils.isFail(conf, context.getWorkerId())) {
                    FailoverUtils.fail(conf, METHOD.vertex_cleanup);
                }
            }
        }
    }

    public static class AggregatorClass extends
            Aggregator<LongWritable> {
        @Override
        public LongWritable createInitialValue(WorkerContext context)
                throws IOException {
            LongWritable value;
            // Superstep 0 starts from 0; later supersteps start from the last aggregated value at
            // index 0, the one aggregator this job sets, so the count carries over between
            // supersteps.
            if (context.getSuperstep() == 0) {
                value = new LongWritable(0);
            } else {
                value = (LongWritable) context.getLastAggregatedValue(0);
            }
            context.write(new Text(METHOD.aggregator_createInitialValue.toString()));
            Configuration conf = context.getConfiguration();
            if (FailoverUtils.whenFail(conf, METHOD.aggregator_createInitialValue)) {
                if (FailoverUtils.isFail(conf, context.getWorkerId())) {
                    FailoverUtils.fail(conf, METHOD.aggregator_createInitialValue);
                }
            }
            return value;
        }

        @Override
        public void aggregate(LongWritable value, Object item) {
            // Item is the Long passed by compute; a null would fail on unboxing.
            value.set(value.get() + (Long) item);
        }

        @Override
        public void merge(LongWritable value, LongWritable partial) {
            // Partial sums are added in, e.g. partials 3 and 4 merged into 0 give 7.
            value.set(value.get() + partial.get());
        }

        @Override
        public boolean terminate(WorkerContext context, LongWritable value)
                throws IOException {
            context.write(new Text(METHOD.aggregator_terminate.toString()));
            Configuration conf = context.getConfiguration();
            if (FailoverUtils.whenFail(conf, METHOD.aggregator_terminate)) {
                if (FailoverUtils.isFail(conf, context.getWorkerId())) {
                    FailoverUtils.fail(conf, METHOD.aggregator_terminate);
                }
            }
            // Always false, so the aggregator never asks to stop; the run is bounded by
            // setMaxIteration(10) in main.
            return false;
        }
    }

    public static class WorkerComputerClass extends
            WorkerComputer {
        @Override
        public void setup(WorkerContext context, Writable lastValue) throws IOException {
            // Written before the injection check, as in the vertex hooks; lastValue is not used.
            context.write(new Text(METHOD.workercomputer_setup.toString()));
            Configuration conf = context.getConfiguration();
            if (FailoverUtils.whenFail(conf, METHOD.workercomputer_setup)) {
                if (FailoverUtils.isFail(conf, context.getWorkerId())) {
                    FailoverUtils.fail(conf, METHOD.workercomputer_setup);
                }
            }
        }

        @Override
        public void cleanup(WorkerContext context) throws IOException {
            context.write(new Text(METHOD.workercomputer_cleanup.toString()));
            Configuration conf = context.getConfiguration();
            if (FailoverUtils.whenFail(conf, METHOD.workercomputer_cleanup)) {
                if (FailoverUtils.isFail(conf, context.getWorkerId())) {
                    FailoverUtils.fail(conf, METHOD.workercomputer_cleanup);
                }
            }
        }
    }

    /**
     * Exits with status -1 after printing, so main never continues with fewer than three
     * arguments.
     */
    private static void printUsage() {
        System.out.println("Usage: <in> <out> <method> [failWorkers]");
        System.exit(-1);
    }

    public static void main(String[] args) throws IOException {

        if (args.length < 3) {
            printUsage();
        }
        GraphJob job = new GraphJob();
        job.setGraphLoaderClass(MyLoader.class);
        job.setVertexClass(VertexClass.class);
        job.setAggregatorClass(AggregatorClass.class);
        job.setWorkerComputerClass(WorkerComputerClass.class);
        job.addInput(new TableInfo(args[0]));
        job.addOutput(new TableInfo(args[1]));
        // Read back through the configuration that every hook passes to FailoverUtils.whenFail
        // together with its own METHOD constant.
        job.set("method", args[2]);
        job.setMaxIteration(10);

        String failWorkers = "0";
        if (args.length > 3) {
            failWorkers = args[3];
        }
        job.set("fail.workers", failWorkers);

        // Wall-clock time of job.run(), printed in seconds by dividing milliseconds by 1000.0,
        // e.g. 12345 ms prints 12.345.
        long startTime = System.currentTimeMillis();
        job.run();
        System.out.println("Job Finished in "
                + (System.currentTimeMillis() - startTime) / 1000.0
                + " seconds");
    }
}
