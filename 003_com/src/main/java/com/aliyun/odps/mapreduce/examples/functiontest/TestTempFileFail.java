/*
 * Generates shuffle data without reading any table. Each mapper writes "record.number" records
 * whose key and value are the same Text: 90 'x' characters followed by a random int in [0, rn).
 * Each reducer counts every value it receives across all of its keys and publishes the total as
 * counter my/record_count in cleanup. The first two command-line arguments set the number of map
 * and reduce tasks.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.io.Text;
import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;
import com.aliyun.odps.mapreduce.ReduceContext;
import com.aliyun.odps.mapreduce.Reducer;

import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

public class TestTempFileFail {

    public static class MapperClass extends Mapper<Text, Text> {
        @Override
        public void run(MapContext<Text, Text> context) throws IOException, InterruptedException {
            // Every key has a 90-character prefix. With rn=1000, keys run from the prefix plus "0"
            // to the prefix plus "999", and repeats are likely.
            char[] strBytes = new char[90];
            Arrays.fill(strBytes, 'x');
            String str = new String(strBytes);
            Random rand = new Random();

            // With the default of 1, nextInt(1) always returns 0, so every record shares one key.
            // If rn is zero or less, nothing is written and nextInt is never called with a bad
            // bound.
            int rn = context.getConfiguration().getInt("record.number", 1);
            for (long i = 0; i < rn; i++) {
                Text text = new Text(str + rand.nextInt(rn));
                context.write(text, text);
            }
        }
    }

    public static class ReducerClass extends Reducer<Text, Text> {
        /**
         * A per-task total that keeps growing across every reduce call, not just within one key.
         */
        private long count = 0;

        @Override
        protected void reduce(Text key, Iterable<Text> values, ReduceContext<Text, Text> context)
                throws IOException, InterruptedException {
            for (Text v : values) {
                count++;
            }
        }

        protected void cleanup(ReduceContext<Text, Text> context) throws IOException, InterruptedException {
            // setValue replaces the counter instead of adding to it, so each reducer task
            // publishes its own count.
            context.getCounter("my", "record_count").setValue(count);
        }

    }

    public static void main(String[] args) throws Exception {
        JobConf job = new JobConf();

        job.setMapperClass(MapperClass.class);
        job.setReducerClass(ReducerClass.class);
        job.setAllowNoInput(true);
        // parseInt throws NumberFormatException for non-numeric arguments, and fewer than two
        // arguments throws ArrayIndexOutOfBoundsException.
        job.setNumMapTasks(Integer.parseInt(args[0]));
        job.setNumReduceTasks(Integer.parseInt(args[1]));
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);

        JobClient.runJob(job);
    }

}
