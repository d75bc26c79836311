/*
 * Word count that submits its job without blocking and then polls for completion. The mapper emits
 * each column value with a count of 1, and the combiner adds up the counts for the same value
 * within a map task's output. The reducer adds up the partial sums and writes each value and its
 * total to the output table. main polls isComplete every 20 seconds and then throws if the job did
 * not succeed.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.Record;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.TableInputFormat;
import com.aliyun.odps.io.TableOutputFormat;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.mapreduce.CombineContext;
import com.aliyun.odps.mapreduce.Combiner;
import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;
import com.aliyun.odps.mapreduce.ReduceContext;
import com.aliyun.odps.mapreduce.Reducer;
import com.aliyun.odps.mapreduce.RunningJob;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TestNetworkRunningJob {

    public static final Log LOG = LogFactory.
            getLog(TestNetworkRunningJob.class);

    public static class TokenizerMapper extends Mapper<Text, LongWritable> {

        private static final LongWritable one = new LongWritable(1);
        private Text word = new Text();

        @Override
        protected void setup(MapContext<Text, LongWritable> context)
                throws IOException, InterruptedException {
            super.setup(context);
        }

        public void map(LongWritable key, Record record,
                        MapContext<Text, LongWritable> context) throws IOException,
                InterruptedException {
            // Each column's string form is one word, so a record with 3 columns yields 3 pairs.
            for (int i = 0; i < record.size(); i++) {
                word.set(record.get(i).toString());
                context.write(word, one);
            }
        }
    }

    /**
     * Reads and writes the same key and value types, so its partial sums reach the reducer just as
     * raw map pairs would; for example, three pairs (a,1) become one pair (a,3).
     */
    public static class SumCombiner extends Combiner<Text, LongWritable> {

        /**
         * Reused for every key this combiner writes.
         */
        private LongWritable result = new LongWritable();

        @Override
        protected void combine(Text key, Iterable<LongWritable> values,
                               CombineContext<Text, LongWritable> context) throws
                IOException, InterruptedException {
            int sum = 0;
            for (LongWritable val : values)
                sum += val.get();
            result.set(sum);
            context.write(key, result);
        }
    }

    public static class SumReducer extends Reducer<Text, LongWritable> {
        private LongWritable sum = new LongWritable();

        private Record result = null;

        @Override
        protected void setup(ReduceContext<Text, LongWritable> context)
                throws IOException, InterruptedException {
            // The output record is created once per reduce task, before any reduce call, and then
            // refilled for every key.
            result = context.createOutputRecord();
        }

        @Override
        public void reduce(Text key, Iterable<LongWritable> values,
                           ReduceContext<Text, LongWritable> context) throws IOException,
                InterruptedException {

            // Combined and uncombined counts add up to the same total: (a,3) plus (a,1) gives 4.
            int sumValue = 0;
            for (LongWritable val : values) {
                sumValue += val.get();
            }

            sum.set(sumValue);

            result.set(0, key);
            result.set(1, sum);

            context.write(result);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("Usage: wordcount <in_table> <out_table>");
            System.exit(2);
        }

        JobConf job = new JobConf();
        job.setMapperClass(TokenizerMapper.class);
        job.setCombinerClass(SumCombiner.class);
        job.setReducerClass(SumReducer.class);

        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(LongWritable.class);

        TableInputFormat.addInput(new TableInfo(args[0]), job);
        TableOutputFormat.addOutput(new TableInfo(args[1]), job);

        LOG.info("use isComplete to wait job finish");
        // submitJob returns without waiting for the job, unlike runJob.
        RunningJob runningJob = JobClient.submitJob(job);
        // Polls every 20 seconds with no timeout, so a job that never completes keeps this loop
        // running.
        while (!runningJob.isComplete()) {
            Thread.sleep(20000);
        }
        // isSuccessful is read only after completion, and a failed job is turned into an exception
        // here.
        if (!runningJob.isSuccessful()) {
            throw new Exception("Job failed!");
        }
        LOG.info("Job finished");
    }
}
