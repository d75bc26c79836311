/*
 * Runs a one-iteration graph job, then a MapReduce job that checks its output. The vertices write
 * their state to a "checkpoint" table in compute. When no failure is being injected, they write
 * the same state to a "failover" table in cleanup. MyLoader builds one vertex per record, and
 * MyVertex.compute halts vertices whose id hash is even and sets their value to 1. MyMapper and
 * MyReducer read both tables back, regroup rows by vertex id and throw IOException on any
 * mismatch. The check job runs only after job.run() returns, because it reads the tables the graph
 * job wrote.
 */
package com.aliyun.odps.graph.examples.functiontest.failover;

import com.aliyun.odps.Record;
import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.graph.ComputeContext;
import com.aliyun.odps.graph.Edge;
import com.aliyun.odps.graph.GraphJob;
import com.aliyun.odps.graph.GraphLoader;
import com.aliyun.odps.graph.MutationContext;
import com.aliyun.odps.graph.Vertex;
import com.aliyun.odps.graph.WorkerContext;
import com.aliyun.odps.graph.examples.utils.METHOD;
import com.aliyun.odps.io.BooleanWritable;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.TableInputFormat;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.io.Tuple;
import com.aliyun.odps.io.Writable;
import com.aliyun.odps.io.WritableComparable;
import com.aliyun.odps.mapreduce.Job;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;
import com.aliyun.odps.mapreduce.ReduceContext;
import com.aliyun.odps.mapreduce.Reducer;

import java.io.IOException;

public class TestPartitionCheckpoint {

    public static class MyLoader extends GraphLoader<Text, LongWritable, LongWritable, LongWritable> {

        /**
         * Worker index as a decimal string, set in setup and used both as the prefix of every
         * vertex id and as the edge target, so setup must run before load.
         */
        private String workerId;

        @Override
        public void setup(Configuration conf, int workerIndex, TableInfo info) {
            this.workerId = String.valueOf(workerIndex);
        }

        @Override
        public void load(LongWritable recordNum, Record record,
                MutationContext<Text, LongWritable, LongWritable, LongWritable> context) throws IOException {
            // vertex id is workerId_recordNum, its edge goes to workerId with value recordNum
            MyVertex vertex = new MyVertex();
            // For worker 2 and record 7 this gives id "2_7", value 0 and one edge to "2" with
            // value 7; MyReducer later splits the id on "_" and expects exactly these parts back.
            vertex.setId(new Text(workerId + "_" + recordNum.toString()));
            vertex.setValue(new LongWritable(0));
            vertex.addEdge(new Text(workerId), new LongWritable(recordNum.get()));
            context.addVertexRequest(vertex);
        }
    }

    public static class MyVertex extends
            Vertex<Text, LongWritable, LongWritable, LongWritable> {

        @Override
        public void compute(
                ComputeContext<Text, LongWritable, LongWritable, LongWritable> context,
                Iterable<LongWritable> messages) throws IOException {
            // Text.hashCode() % 2 is 0 only for even hashes; a negative odd hash gives -1, so it
            // also counts as not halted. MyReducer repeats the same test on the Text key, so both
            // sides agree on which vertices end halted with value 1 and which keep value 0.
            if (getId().hashCode() % 2 == 0) {
                voteToHalt();
                getValue().set(1);
            }
            // Row layout is id, value, edge target, edge value, halted flag, and MyMapper and
            // MyReducer depend on this column order. Only the first edge is read, which is the
            // single edge the loader adds.
            context.write("checkpoint", getId(), getValue(),
                    getEdges().get(0).getDestVertexId(), getEdges().get(0).getValue(), new BooleanWritable(isHalted()));
            
        }

        @Override
        public void cleanup(
                WorkerContext<Text, LongWritable, LongWritable, LongWritable> context) throws IOException {
            Configuration configuration = context.getConfiguration();
            // With a failure planned, listed workers call FailoverUtils.fail in cleanup and no
            // failover row is written on that pass; otherwise cleanup writes the same row as
            // compute, so the failover table can be checked against the state compute produced.
            if (FailoverUtils.whenFail(configuration)) {
                if (FailoverUtils.isFail(configuration, context.getWorkerId())) {
                    FailoverUtils.fail(configuration, METHOD.vertex_cleanup);
                }
            } else {
                context.write("failover", getId(), getValue(),
                        getEdges().get(0).getDestVertexId(), getEdges().get(0).getValue(), new BooleanWritable(isHalted()));
            }
        }
    }

    public static class MyMapper extends Mapper<Text, Tuple> {
        @Override
        public void map(LongWritable key, Record record,
                MapContext<Text, Tuple> context) throws IOException,
                InterruptedException {
            Tuple tuple = new Tuple();
            // Column 0 becomes the key and columns 1 onward form the tuple, so tuple index 0 is
            // the vertex value, 1 the edge target, 2 the edge value and 3 the halted flag.
            for (int i = 1; i < record.size(); ++i) {
                tuple.append(record.get(i));
            }
            context.write((Text) record.get(0), tuple);
        }
    }

    public static class MyReducer extends Reducer<Text, Tuple> {

        @Override
        public void reduce(Text key, Iterable<Tuple> values,
                ReduceContext<Text, Tuple> context) throws IOException {

            // Rows for one vertex from both tables arrive under the same key and are checked
            // alike. For key "2_7", id[0] is "2" and must equal the edge target, and id[1] is "7"
            // and must parse to the edge value.
            String[] id = key.toString().split("_");
            int halted = (key.hashCode() % 2 == 0) ? 1 : 0;

            for (Tuple v : values) {
                // vertex value
                long value = ((LongWritable) v.get(0)).get();
                // Expected value is 1 for a halted vertex and 0 otherwise, matching what compute
                // set.
                if (halted != value) {
                    throw new IOException("vertex value not right, expected = " + halted + ", but = " + value);
                }

                // edge dest id
                String vertexId = ((Text)v.get(1)).toString();
                if (!id[0].equals(vertexId)) {
                    throw new IOException("vertex edge dest vertex id not right, expected = " + id[0] + ", but = " + vertexId);
                }
                // edge value
                long edgeValue = ((LongWritable)v.get(2)).get();
                if (Long.parseLong(id[1]) != edgeValue) {
                    throw new IOException("vertex edge value not right, expected = " + id[1] + ", but = " + edgeValue);
                }
                // is halted
                boolean isHalted = ((BooleanWritable)v.get(3)).get();
                if ((halted == 1) != isHalted) {
                    throw new IOException("vertex halted not right, expected = " + (halted == 1) + ", but = " + isHalted);
                }
                
            }
        }
    }
    
    public static void main(String[] args) throws IOException, InterruptedException,
            ClassNotFoundException {
        if (args.length < 3) {
            System.err
                    .println("TestPartitionCheckpoint <input> <checkpoint_out> <failover_out> [failworkers]");
            System.exit(1);
        }
        GraphJob job = new GraphJob();
        job.setGraphLoaderClass(MyLoader.class);
        job.setVertexClass(MyVertex.class);

        job.addInput(new TableInfo(args[0]));
        job.addOutput(new TableInfo(args[1]), "checkpoint");
        job.addOutput(new TableInfo(args[2]), "failover");

        // One iteration limits the graph job to a single superstep, so each vertex's compute
        // writes one checkpoint row.
        job.setMaxIteration(1);

        // Worker list defaults to "0" when the fourth argument is absent; the failover helpers
        // read it back through the "fail.workers" setting.
        String failWorkers = "0";
        if (args.length > 3) {
            failWorkers = args[3];
        }
        job.set("fail.workers", failWorkers);
        
        job.run();

        // Reads both output tables written above; the reducer throws on the first row that
        // disagrees with the expected state.
        Job job2 = new Job();
        TableInputFormat.addInput(new TableInfo(args[1]), job2);
        TableInputFormat.addInput(new TableInfo(args[2]), job2);
        job2.setMapperClass(MyMapper.class);
        job2.setReducerClass(MyReducer.class);
        job2.setMapOutputKeyClass(Text.class);
        job2.setMapOutputValueClass(Tuple.class);
        job2.waitForCompletion(true);
    }
}
