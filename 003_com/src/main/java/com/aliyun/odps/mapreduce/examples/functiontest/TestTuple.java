/*
 * Counts how often each column value appears in each input table, using a two-field Tuple key of
 * (value, table name) with a count of 1. The combiner and reducer sum the counts, and the reducer
 * writes (value, table name, total). The partitioner routes keys by the first field only, while
 * the comparator sorts and groups by both fields, ignoring case. Arguments are one or more inputs,
 * each written as "table" or "table|partition", followed by the output table.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.Record;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.TableInputFormat;
import com.aliyun.odps.io.TableOutputFormat;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.io.Tuple;
import com.aliyun.odps.io.WritableComparable;
import com.aliyun.odps.io.WritableComparator;
import com.aliyun.odps.mapreduce.CombineContext;
import com.aliyun.odps.mapreduce.Combiner;
import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;
import com.aliyun.odps.mapreduce.Partitioner;
import com.aliyun.odps.mapreduce.ReduceContext;
import com.aliyun.odps.mapreduce.Reducer;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is an example ODPS job for tuple.
 */

public class TestTuple {
    public static final Log LOG = LogFactory.getLog(TestTuple.class);

    public static class TupleMapper extends
            Mapper<Tuple, LongWritable> {
        private static final LongWritable one = new LongWritable(1);
        /**
         * A single two-slot key reused for every write. Slot 1 is set once per task in setup, and
         * slot 0 is overwritten for each column.
         */
        private Tuple word = new Tuple(2);

        @Override
        public void setup(MapContext<Tuple, LongWritable> context) throws IOException {
            // set table name as the last field
            word.set(1, new Text(context.getInputTableInfo().getTableName()));
        }

        public void map(LongWritable key, Record record,
                        MapContext<Tuple, LongWritable> context)
                throws IOException, InterruptedException {

            for (int i = 0; i < record.size(); i++) {
                // The column object goes into the key as it is. The partitioner and comparator
                // cast slot 0 to Text, so a non-string column leads to ClassCastException there.
                word.set(0, record.get(i));
                context.write(word, one);
            }
        }
    }

    public static class TupleCombiner extends
            Combiner<Tuple, LongWritable> {

        private LongWritable result = new LongWritable();


        @Override
        protected void combine(Tuple key, Iterable<LongWritable> values,
                               CombineContext<Tuple, LongWritable> context)
                throws IOException, InterruptedException {
            // Partial sums are kept as long here, and the reducer adds them into its own total.
            long sum = 0;
            for (LongWritable val : values) {
                sum += val.get();
            }
            result.set(sum);
            context.write(key, result);
        }
    }

    public static class TupleReducer extends
            Reducer<Tuple, LongWritable> {

        private LongWritable sum = new LongWritable();
        private Record result = null;


        @Override
        protected void setup(ReduceContext<Tuple, LongWritable> context)
                throws IOException, InterruptedException {
            // One output record is reused by every reduce call, so setup has to run before reduce.
            result = context.createOutputRecord();
        }

        @Override
        public void reduce(Tuple key, Iterable<LongWritable> values,
                           ReduceContext<Tuple, LongWritable> context)
                throws IOException, InterruptedException {
            int sum = 0;
            for (LongWritable val : values) {
                sum += val.get();
            }
            this.sum.set(sum);
            // Slot 0 is the column value and slot 1 is the name of the input table that produced
            // it.
            result.set(0, key.get(0));
            result.set(1, key.get(1));
            result.set(2, this.sum);

            context.write(result);
        }
    }

    public static class TuplePartitioner extends Partitioner<Tuple, LongWritable> {

        @Override
        public int getPartition(Tuple key, LongWritable value, int numPartitions) {
            // partition by first element
            return ((((Text) key.get(0)).hashCode() & Integer.MAX_VALUE) % numPartitions);
        }
    }


    public static class TupleComparator extends WritableComparator {

        public TupleComparator() {
            // Passing true has the comparator create Tuple instances, so serialized keys are
            // deserialized before compare is called.
            super(Tuple.class, true);
        }

        public int compare(WritableComparable w1, WritableComparable w2) {
            Tuple t1 = (Tuple) w1;
            Tuple t2 = (Tuple) w2;
            String f1 = ((Text) t1.get(0)).toString();
            String f2 = ((Text) t2.get(0)).toString();
            String s1 = ((Text) t1.get(1)).toString();
            String s2 = ((Text) t2.get(1)).toString();

            // The first field decides the order, and the table name breaks ties. For example,
            // ("Foo","t1") against ("foo","t2") gives 0 on the first field, so the result comes
            // from "t1" against "t2", which is negative.
            int comp = f1.compareToIgnoreCase(f2);
            if (comp == 0) {
                return s1.compareToIgnoreCase(s2);
            }

            return comp;
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: TestTuple <in_table>... <out_table>");
            System.exit(2);
        }

        JobConf job = new JobConf();

        job.setMapperClass(TupleMapper.class);
        job.setCombinerClass(TupleCombiner.class);
        job.setReducerClass(TupleReducer.class);
        job.setMapOutputKeyClass(Tuple.class);
        job.setMapOutputValueClass(LongWritable.class);

        // set partitioner
        job.setPartitionerClass(TuplePartitioner.class);
        // set KeyComparator
        job.setOutputKeyComparatorClass(TupleComparator.class);
        // set group by
        job.setOutputValueGroupingComparator(TupleComparator.class);

        // Every argument except the last is an input. The last one is the output table.
        for (int i = 0; i < args.length - 1; i++) {
            // The pipe is regex-escaped, so it splits on a literal '|'. "t|p" adds partition p of
            // table t, and "a|b|c" prints an error and exits.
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
