/*
 * Word count over one input table, with a large amount of logging in each mapper's setup first.
 * The mapper emits the string form of every column value with a count of 1. The combiner adds
 * these into partial sums on the map side, and the reducer adds them again and writes (value,
 * total) into a two-column output record. Before any map call, setup writes "log.count" info lines
 * (default 1000000) under a logger picked by a fixed category string.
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

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is an example ODPS job.
 */
public class TestSystemLog {

    /**
     * The logger is looked up by an explicit category name rather than by this class, so its lines
     * appear under that category. It is static, so every mapper instance in the JVM shares it.
     */
    public static Log LOG = LogFactory.getLog("com.aliyun.odps.cache.DistributedCache");

    public static class TokenizerMapper extends
            Mapper<Text, LongWritable> {

        private static final LongWritable one = new LongWritable(1);
        /**
         * One Text is reused for every column of every record instead of a new one per write.
         */
        private Text word = new Text();

        @Override
        public void setup(MapContext<Text, LongWritable> context) throws IOException {
            // Post-decrement makes the logged "left" numbers run from count-1 down to 0. For
            // example, log.count=3 logs 2, 1, 0. A count of zero or less logs nothing.
            int loop = context.getConfiguration().getInt("log.count", 1000000);
            while (loop-- > 0) {
                LOG.info("read resource cache table from distributed cache, " +
                        "resource name is res_table, read times left: " + loop);
            }
        }


        public void map(LongWritable key, Record record,
                        MapContext<Text, LongWritable> context)
                throws IOException, InterruptedException {

            for (int i = 0; i < record.size(); i++) {
                word.set(record.get(i).toString());
                context.write(word, one);
            }
        }
    }

    public static class SumCombiner extends
            Combiner<Text, LongWritable> {

        private LongWritable result = new LongWritable();


        @Override
        protected void combine(Text key, Iterable<LongWritable> values, CombineContext<Text, LongWritable> context)
                throws IOException, InterruptedException {
            // Mapper 1s and combiner partial sums add up the same way, so the reducer gets the
            // same total whether or not the combiner ran.
            int sum = 0;
            for (LongWritable val : values) {
                sum += val.get();
            }
            // result is a single instance reused for every key this combiner emits.
            result.set(sum);
            context.write(key, result);
        }
    }

    public static class SumReducer extends
            Reducer<Text, LongWritable> {

        private LongWritable sum = new LongWritable();
        private Record result = null;


        @Override
        protected void setup(ReduceContext<Text, LongWritable> context)
                throws IOException, InterruptedException {
            // The output record is created once here and reused by every reduce call, so reduce
            // depends on setup having run first.
            result = context.createOutputRecord();
        }

        @Override
        public void reduce(Text key, Iterable<LongWritable> values,
                           ReduceContext<Text, LongWritable> context)
                throws IOException, InterruptedException {
            int sum = 0;
            for (LongWritable val : values) {
                sum += val.get();
            }
            this.sum.set(sum);
            // Column 0 gets the word and column 1 its total, so the output table needs two columns
            // that fit these types.
            result.set(0, key);
            result.set(1, this.sum);

            context.write(result);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("Usage: TestSystemLog <in_table> <out_table>");
            System.exit(2);
        }
        JobConf job = new JobConf();
        job.setMapperClass(TokenizerMapper.class);
        job.setCombinerClass(SumCombiner.class);
        job.setReducerClass(SumReducer.class);
        // These must match the Mapper's generic types Text and LongWritable.
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(LongWritable.class);
        TableInputFormat.addInput(new TableInfo(args[0]), job);
        TableOutputFormat.addOutput(new TableInfo(args[1]), job);
        JobClient.runJob(job);
    }
}
