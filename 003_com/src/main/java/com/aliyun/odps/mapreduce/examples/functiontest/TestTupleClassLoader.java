/*
 * Counts column values using a Tuple key whose slot 0 holds a TestWritable, a class defined in
 * this job, and whose slot 1 holds the column value. The framework therefore has to serialize and
 * rebuild a job-defined type inside the key. The reducer sums the counts and writes (null, value,
 * total). No combiner, partitioner or comparator is set, so the job's defaults apply. Input
 * arguments are parsed as "table" or "table|partition", with the output table last.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.Record;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.NullWritable;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.TableInputFormat;
import com.aliyun.odps.io.TableOutputFormat;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.io.Tuple;
import com.aliyun.odps.io.WritableComparable;
import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;
import com.aliyun.odps.mapreduce.ReduceContext;
import com.aliyun.odps.mapreduce.Reducer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is an example ODPS job for class loader.
 */

public class TestTupleClassLoader {
    /**
     * Writes and reads no bytes, and compareTo reports every instance as equal, so only the class
     * itself travels in slot 0.
     */
    public static class TestWritable implements WritableComparable {

        @Override
        public void readFields(DataInput in) throws IOException {

        }

        @Override
        public void write(DataOutput out) throws IOException {

        }

        @Override
        public int compareTo(Object o) {
            return 0;
        }
    }

    public static final Log LOG = LogFactory.getLog(TestTupleClassLoader.class);

    public static class TupleMapper extends
            Mapper<Tuple, LongWritable> {
        private static final LongWritable one = new LongWritable(1);
        private Tuple word = new Tuple(2);

        @Override
        public void setup(MapContext<Tuple, LongWritable> context) throws IOException {
            word.set(1, new Text(context.getInputTableInfo().getTableName()));
        }

        public void map(LongWritable key, Record record, MapContext<Tuple, LongWritable> context)
                throws IOException, InterruptedException {
            for (int i = 0; i < record.size(); i++) {
                // A new TestWritable goes into slot 0 for each column.
                word.set(0, new TestWritable());
                // This replaces slot 1 for every column with the column value.
                word.set(1, record.get(i));
                context.write(word, one);
            }
        }

    }

    public static class TupleReducer extends
            Reducer<Tuple, LongWritable> {

        private LongWritable sum = new LongWritable();
        private Record result = null;

        @Override
        protected void setup(ReduceContext<Tuple, LongWritable> context)
                throws IOException, InterruptedException {
            result = context.createOutputRecord();
        }

        @Override
        public void reduce(Tuple key, Iterable<LongWritable> values,
                           ReduceContext<Tuple, LongWritable> context)
                throws IOException, InterruptedException {
            // Adds the 1s from the mappers, since no combiner is set.
            int sum = 0;
            for (LongWritable val : values) {
                sum += val.get();
            }
            this.sum.set(sum);

            // Column 0 gets NullWritable, column 1 the column value from key slot 1, and column 2
            // the total, so the output table needs three columns.
            result.set(0, NullWritable.get());
            result.set(1, key.get(1));
            result.set(2, this.sum);

            context.write(result);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: TestTupleClassLoader <in_table>... <out_table>");
            System.exit(2);
        }

        JobConf job = new JobConf();

        job.setMapperClass(TupleMapper.class);
        job.setReducerClass(TupleReducer.class);
        job.setMapOutputKeyClass(Tuple.class);
        job.setMapOutputValueClass(LongWritable.class);

        for (int i = 0; i < args.length - 1; i++) {
            // The pipe is regex-escaped. One part names a table, two parts name a table and
            // partition, and anything else exits with status 1.
            String[] input = args[i].split("\\|");
            if (input.length == 1) {
                TableInputFormat.addInput(new TableInfo(input[0]), job);
            } else if (input.length == 2) {
                TableInputFormat.addInput(new TableInfo(input[0], input[1]), job);
            } else {
                System.err.println("Format of input table is not right: " + args[i]);
                System.exit(1);
            }
        }

        TableOutputFormat.addOutput(new TableInfo(args[args.length - 1]), job);

        JobClient.runJob(job);
    }
}
