/*
 * Generates a synthetic workload instead of reading input: each of up to 1000 map tasks writes the
 * same sequence of keys, each with a count of 1. The single reduce task adds up the counts for
 * each key and writes the key and its total to the output table. Because every map produces
 * identical keys, each key reaches the reducer once per map that ran, so the reducer has to merge
 * many streams of equal keys. The number of records per map comes from the second command-line
 * argument, passed through the job configuration.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.Record;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.TableOutputFormat;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;
import com.aliyun.odps.mapreduce.ReduceContext;
import com.aliyun.odps.mapreduce.Reducer;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.Arrays;

public class TestMultiThreadMerge {

    public static class MapperClass extends Mapper<Text, LongWritable> {
        /**
         * Static, so every mapper instance in the process shares it; run turns grouping off and
         * sets the 8-digit minimum each time before formatting.
         */
        private static final NumberFormat keyFormat = NumberFormat.getInstance();
        private char[] buf;

        /**
         * Overrides run, so no input records are read. Each key is 100 'x' characters followed by
         * the zero-padded loop index; for example, i = 7 gives the x prefix followed by
         * "00000007".
         */
        public void run(MapContext<Text, LongWritable> context)
                throws IOException, InterruptedException {
            buf = new char[100];
            Arrays.fill(buf, 'x');
            keyFormat.setGroupingUsed(false);
            keyFormat.setMinimumIntegerDigits(8);

            // The 40000 default applies only when the key is absent; main always sets it from its
            // second argument.
            long recordsPerMap = context.getConfiguration().getLong(
                    "records.per.map", 40000l);
            for (int i = 0; i < recordsPerMap; i++) {
                context.write(new Text(new String(buf) + keyFormat.format(i)),
                        new LongWritable(1));
            }
        }

    }

    public static class ReducerClass extends Reducer<Text, LongWritable> {

        private LongWritable sum = new LongWritable();
        private Record result = null;

        @Override
        protected void setup(ReduceContext<Text, LongWritable> context) throws IOException, InterruptedException {
            // The output record is created once and then refilled and rewritten for every key.
            result = context.createOutputRecord();
        }

        @Override
        protected void reduce(Text key, Iterable<LongWritable> values,
                              ReduceContext<Text, LongWritable> context) throws IOException, InterruptedException {

            int count = 0;
            for (LongWritable v : values) {
                count += v.get();
            }
            sum.set(count);
            result.set(0, key);
            result.set(1, sum);
            context.write(result);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("Usage: xxx <out_table> <record_num>");
            System.exit(2);
        }

        JobConf job = new JobConf();
        job.setMapperClass(MapperClass.class);
        job.setReducerClass(ReducerClass.class);

        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(LongWritable.class);

        // Needed because the job registers no input table and the mapper makes up its own records.
        job.setAllowNoInput(true);
        job.setNumMapTasks(1000);
        // A single reducer makes all keys from all maps meet in one task.
        job.setNumReduceTasks(1);

        TableOutputFormat.addOutput(new TableInfo(args[0]), job);

        // Long.parseLong throws NumberFormatException if the record count argument is not a
        // number.
        job.setLong("records.per.map", Long.parseLong(args[1]));
        JobClient.runJob(job);
    }

}
