/*
 * Runs a two-superstep job to watch a WorkerComputer's setup and cleanup across a failure injected
 * in vertex compute. MyWorkerComputer counts its setup and cleanup calls with counters. Vertices
 * do nothing except, in superstep 1, call FailoverUtils.fail on workers listed in "fail.workers"
 * while FailoverUtils.whenFail holds. A checkpoint every superstep means superstep 0 is
 * checkpointed before that failure point, and the two counters show how many times each worker
 * hook ran.
 */
package com.aliyun.odps.graph.examples.functiontest.failover;

import com.aliyun.odps.Record;
import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.graph.ComputeContext;
import com.aliyun.odps.graph.GraphJob;
import com.aliyun.odps.graph.GraphLoader;
import com.aliyun.odps.graph.MutationContext;
import com.aliyun.odps.graph.Vertex;
import com.aliyun.odps.graph.WorkerComputer;
import com.aliyun.odps.graph.WorkerContext;
import com.aliyun.odps.graph.examples.utils.METHOD;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.io.WritableComparable;

import java.io.IOException;

public class TestWorkerComputer {

	public static class MyWorkerComputer extends
						WorkerComputer<Text> {

		@Override
		public void setup(WorkerContext context, Text lastValue) {
			// Counter keyed by the enum constant; compared with the cleanup counter it shows how
			// many times each hook ran across attempts.
			context.getCounter(METHOD.workercomputer_setup).increment(1);
		}

		@Override
		public void cleanup(WorkerContext context) {
			context.getCounter(METHOD.workercomputer_cleanup).increment(1);
		}

	}

	public static class MyGraphLoader extends GraphLoader<Text, Text, Text, Text> {

		private int workerId;

		@Override
		public void setup(Configuration conf, int workerId, TableInfo tableInfo) {
			this.workerId = workerId;
		}

		@Override
		public void load(LongWritable recordNum, Record record,
				MutationContext<Text, Text, Text, Text> context) throws IOException {
			MyVertex vertex = new MyVertex();
			// Id joins worker index and record number with "-", e.g. "1-4" for worker 1, record 4.
			vertex.setId(new Text(workerId + "-" + recordNum));

			context.addVertexRequest(vertex);

		}

	}

	public static class MyVertex extends
						Vertex<Text, Text, Text, Text> {

		@Override
		public void compute(
					ComputeContext<Text, Text, Text, Text> context,
					Iterable<Text> messages) throws IOException {
            // Only superstep 1 can fail, so superstep 0 always completes before the failure point.
            if (context.getSuperstep() == 1) {
                Configuration configuration = context.getConfiguration();
                if (FailoverUtils.whenFail(configuration)) {
                    if (FailoverUtils.isFail(configuration, context.getWorkerId())) {
                        FailoverUtils.fail(configuration, METHOD.vertex_compute);
                    }
                }
            }    
		}
	}

	public static void main(String[] args) throws IOException {
	    //TestWorkerComputer IN [failWorkers]
	    //args[0]: IN
		GraphJob job = new GraphJob();
		job.setVertexClass(MyVertex.class);
		job.setGraphLoaderClass(MyGraphLoader.class);
		job.setWorkerComputerClass(MyWorkerComputer.class);
		TableInfo tableInfo = new TableInfo(args[0]);
		job.addInput(tableInfo);

		job.setMaxIteration(2);
        // Checkpoint after every superstep, so superstep 0 has one before the failure in superstep
        // 1.
        job.setCheckpointSuperstepFrequency(1);

		// Second argument, if given, replaces the default worker list "0".
		String failWorkers = "0";
        if (args.length > 1) {
            failWorkers = args[1];
        }
        job.set("fail.workers", failWorkers);
        
		job.run();

	}

}
