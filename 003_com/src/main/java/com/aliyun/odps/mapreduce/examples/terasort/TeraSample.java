/*
 * Samples keys from the first column of an input table in two phases. Each map task keeps a
 * fixed-size reservoir of keys, and a single reduce task samples the mapper output again before
 * writing the surviving keys to a one-column table. The sample size is the samples.count setting:
 * main sets it from the optional third argument, and both phases read it in setup, defaulting to
 * 10000. In each phase, the cleanup step writes out only the filled slots of its array.
 */
package com.aliyun.odps.mapreduce.examples.terasort;

import com.aliyun.odps.Record;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.NullWritable;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.TableInputFormat;
import com.aliyun.odps.io.TableOutputFormat;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;
import com.aliyun.odps.mapreduce.ReduceContext;
import com.aliyun.odps.mapreduce.Reducer;

import java.io.IOException;
import java.util.Random;

public class TeraSample {

    public static class SampleMap extends Mapper<Text, NullWritable> {

        private int sampleCount = 10000;
        /**
         * Counts the records seen so far; cleanup also uses it to stop once the filled slots are
         * written.
         */
        private int count = 0;

        private Text[] keys = null;

        private NullWritable v = NullWritable.get();
        /**
         * Seeded from the clock, so separate runs keep different samples.
         */
        private Random rand = new Random(System.currentTimeMillis());

        @Override
        protected void setup(MapContext<Text, NullWritable> context) throws IOException {

            sampleCount = getSampleCount(context.getConfiguration());
            keys = new Text[sampleCount];

            System.out.println("sampleCount: " + sampleCount);
        }

        protected void map(LongWritable key, Record value, MapContext<Text, NullWritable> context)
                throws IOException {

            count++;

            // The first sampleCount records fill the slots in order. After that, record number
            // count draws an index in 1..count and replaces a slot only when the index falls in
            // 1..sampleCount, a chance of sampleCount/count. With sampleCount 10000, for example,
            // the 20000th record replaces a slot with probability one half.
            if (count <= sampleCount) {
                // A new Text is built from the string, so the stored key does not share the
                // record's object.
                keys[count - 1] = new Text(((Text) value.get(0)).toString());
            } else {
                int index = rand.nextInt(count) + 1;
                if (index <= sampleCount) {
                    keys[index - 1] = new Text(((Text) value.get(0)).toString());
                }
            }
        }

        @Override
        protected void cleanup(MapContext<Text, NullWritable> context) throws IOException {
            System.out.println("count: " + count);
            // Writes min(count, sampleCount) keys. With 3 records and sampleCount 10000, --count
            // reaches -1 at the fourth slot, so the loop stops before the empty slots.
            for (Text k : keys) {
                if (--count < 0) {
                    break;
                }
                context.write(k, v);
            }
        }
    }

    public static class SampleReduce extends Reducer<Text, NullWritable> {

        private int sampleCount = 10000;
        private int count = 0;

        private Random rand = new Random(System.currentTimeMillis());

        private Text[] keys = null;

        private Record outputRecord = null;

        @Override
        protected void setup(ReduceContext<Text, NullWritable> context) throws IOException {
            sampleCount = getSampleCount(context.getConfiguration());
            keys = new Text[sampleCount];
            outputRecord = context.createOutputRecord();
        }

        @Override
        protected void reduce(Text key, Iterable<NullWritable> values, ReduceContext<Text, NullWritable> context)
                throws IOException {
            // reduce is called once per distinct key, so a key sampled by several mappers is
            // counted once here, and its values are ignored.
            count++;

            if (count <= sampleCount) {
                keys[count - 1] = new Text(key.toString());
            } else {
                int index = rand.nextInt(count) + 1;
                if (index <= sampleCount) {
                    keys[index - 1] = new Text(key.toString());
                }
            }
        }

        protected void cleanup(ReduceContext<Text, NullWritable> context) throws IOException {
            System.out.println("count: " + count + ", sampleCount: " + sampleCount);
            for (Text k : keys) {
                if (--count < 0) {
                    break;
                }
                // The same output record is reused and overwritten for each key written.
                outputRecord.set(0, k);
                context.write(outputRecord);
            }
        }
    }

    private static void setSampleCount(JobConf job, int count) {
        job.setInt("samples.count", count);
    }

    private static int getSampleCount(JobConf job) {
        return job.getInt("samples.count", 10000);
    }

    private static void printUsage() {
        System.out.println("TeraSample tableIn tableOut [sampleCount]");
    }

    public static void main(String[] argv) throws Exception {

        if (argv.length < 2) {
            printUsage();
            return;
        }

        JobConf job = new JobConf();

        job.setMapperClass(SampleMap.class);
        job.setReducerClass(SampleReduce.class);
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(NullWritable.class);

        TableInputFormat.addInput(new TableInfo(argv[0]), job);
        TableOutputFormat.addOutput(new TableInfo(argv[1]), job);


        // Integer.parseInt throws on a non-numeric third argument, and that exception ends main
        // before the job is submitted.
        int samplesCount = argv.length >= 3 ? Integer.parseInt(argv[2]) : 10000;
        setSampleCount(job, samplesCount);

        // With one reduce task, the final sample is drawn from all map outputs in a single place,
        // so the output holds at most sampleCount keys.
        job.setNumReduceTasks(1);

        System.out.println("input table: " + argv[0]);
        System.out.println("output table: " + argv[1]);
        System.out.println("samples count: " + samplesCount);

        JobClient.runJob(job);

    }

}
