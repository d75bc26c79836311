/*
 * Counts how often each column value occurs across one or more input tables and spreads the
 * results over three outputs: the default output and the outputs labeled "out1" and "out2". The
 * mapper emits every column value with a count of 1; when it finishes, it also writes one fixed
 * record directly to each of the three outputs. The reducer totals the counts for each value and
 * picks the output from the total modulo 3. main builds the input and output lists from table
 * specs and runs the job synchronously. When started without arguments, main also compares the job
 * counters against fixed expected values and fails with an IOException on any mismatch.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.Record;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.TableInputFormat;
import com.aliyun.odps.io.TableOutputFormat;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.mapreduce.Counter;
import com.aliyun.odps.mapreduce.CounterGroup;
import com.aliyun.odps.mapreduce.Counters;
import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;
import com.aliyun.odps.mapreduce.ReduceContext;
import com.aliyun.odps.mapreduce.Reducer;
import com.aliyun.odps.mapreduce.RunningJob;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TestMultipleInOut {

    public static final Log LOG = LogFactory.getLog(TestMultipleInOut.class);

    public static class TokenizerMapper extends Mapper<Text, LongWritable> {

        private static final LongWritable one = new LongWritable(1);
        /**
         * Reused for every column instead of being allocated once per value.
         */
        private Text word = new Text();

        /**
         * Every column must hold a Text value, because the cast throws ClassCastException for any
         * other type. Each column becomes one key, so a record with 3 columns yields 3 pairs.
         */
        public void map(LongWritable key, Record record,
                        MapContext<Text, LongWritable> context) throws IOException,
                InterruptedException {

            for (int i = 0; i < record.size(); i++) {
                word.set((Text) record.get(i));
                context.write(word, one);
            }
        }

        /**
         * Runs once per map task after its last map call and writes straight to the outputs,
         * bypassing the reducer. The write without a label goes to the default output, and the
         * labeled writes go to out1 and out2.
         */
        @Override
        protected void cleanup(MapContext<Text, LongWritable> context)
                throws IOException, InterruptedException {
            Record rs1 = context.createOutputRecord();
            rs1.set(0, new Text("default"));
            rs1.set(1, new LongWritable(1));
            context.write(rs1);

            Record rs2 = context.createOutputRecord("out1");
            rs2.set(0, new Text("out1"));
            rs2.set(1, new LongWritable(1));
            context.write(rs2, "out1");

            Record rs3 = context.createOutputRecord("out2");
            rs3.set(0, new Text("out1"));
            rs3.set(1, new LongWritable(1));
            context.write(rs3, "out2");
        }
    }

    public static class SumReducer extends Reducer<Text, LongWritable> {
        private LongWritable sum = new LongWritable();

        private Record result = null;
        private Record out1Result = null;
        private Record out2Result = null;

        /**
         * Creates one record per output once, before any reduce call; reduce refills and rewrites
         * these records. The labels here must match those used in reduce and in the output specs.
         */
        @Override
        protected void setup(ReduceContext<Text, LongWritable> context) throws
                IOException, InterruptedException {
            Record record = context.createOutputRecord();
            result = record;
            out1Result = context.createOutputRecord("out1");
            out2Result = context.createOutputRecord("out2");
        }

        @Override
        public void reduce(Text key, Iterable<LongWritable> values,
                           ReduceContext<Text, LongWritable> context) throws IOException,
                InterruptedException {
            int sumValue = 0;
            for (LongWritable val : values) {
                sumValue += val.get();
            }
            sum.set(sumValue);

            // Routes by remainder: a total of 6 goes to the default output, 7 to out1 and 8 to
            // out2. Totals are sums of positive counts, so the remainder is always 0, 1 or 2.
            long mod = sum.get() % 3;
            if (mod == 0) {
                result.set(0, key);
                result.set(1, sum);
                context.write(result);
            } else if (mod == 1) {
                out1Result.set(0, key);
                out1Result.set(1, sum);
                context.write(out1Result, "out1");
            } else {
                out2Result.set(0, key);
                out2Result.set(1, sum);
                context.write(out2Result, "out2");
            }
        }
    }

    /**
     * Throws instead of returning a flag, so the first wrong counter aborts main before it reaches
     * System.exit(0).
     */
    private static void assertCounter(String counterName, long counterValue,
                                      long expectedValue) throws IOException {
        if (counterValue != expectedValue) {
            throw new IOException("Counter: " + counterName
                    + "'s value " + counterValue
                    + " is not right, expected: " + expectedValue);
        }
    }

    public static void main(String[] args) throws Exception {
        String[] inputTables = null;
        String[] outputTables = null;

        // Without arguments, main uses the built-in tables and enables the counter checks below;
        // the expected values in those checks are tied to these tables.
        if (args.length == 0) {
            inputTables = new String[]{
                    "multi_in_t1",
                    "multi_in_t2|pt=2"};
            // An output spec is a table name, then an optional partition, then an optional label,
            // separated by '|'.
            outputTables = new String[]{
                    "multi_out_t1", "multi_out_t2|a=1/b=1|out1",
                    "multi_out_t2|a=2/b=2|out2"};
        } else if (args.length == 2) {
            // With two arguments, each one is a comma-separated list of the same kind of table
            // specs.
            inputTables = args[0].split(",");
            outputTables = args[1].split(",");
        } else {
            System.err.println("MultipleInOut in... out...");
            System.exit(1);
        }

        JobConf conf = new JobConf();

        conf.setMapperClass(TokenizerMapper.class);
        conf.setReducerClass(SumReducer.class);

        conf.setMapOutputKeyClass(Text.class);
        conf.setMapOutputValueClass(LongWritable.class);

        // Each input spec is a table name, optionally followed by '|' and a partition. Any other
        // shape stops the program with exit code 1.
        for (String table : inputTables) {
            // The bar is escaped because split takes a regular expression, in which a bare '|'
            // means alternation. For example, "multi_in_t2|pt=2" yields ["multi_in_t2", "pt=2"],
            // which is read as table and partition.
            String[] params = table.split("\\|");

            if (params.length == 1) {
                TableInputFormat.addInput(new TableInfo(params[0]), conf);
            } else if (params.length == 2) {
                TableInputFormat.addInput(new TableInfo(params[0], params[1]),
                        conf);
            } else {
                System.err.println("Style of input: " + table + " is not right");
                System.exit(1);
            }
        }

        for (String table : outputTables) {
            // split drops trailing empty strings, so "t|" gives one part and is treated as a plain
            // table. "t||out1" keeps the empty middle part and gives three parts.
            String[] params = table.split("\\|");

            if (params.length == 1) {
                TableOutputFormat.addOutput(new TableInfo(params[0]), conf);
            } else if (params.length == 2) {
                TableOutputFormat.addOutput(new TableInfo(params[0], params[1]),
                        conf);
            } else if (params.length == 3) {
                // An empty partition means the labeled output covers the whole table; for example,
                // "t||out1" maps label out1 to table t with no partition.
                if (params[1].isEmpty()) {
                    TableOutputFormat.addOutput(new TableInfo(params[0]), params[2],
                            conf);
                } else {
                    TableOutputFormat.addOutput(new TableInfo(params[0], params[1]),
                            params[2], conf);
                }
            } else {
                System.err.println("Style of output: " + table + " is not right");
                System.exit(1);
            }
        }

        // runJob blocks until the job ends, so the counters read below are final.
        RunningJob job = JobClient.runJob(conf);
        if (args.length == 0) {
            // only for functiontest
            Counters counters = job.getCounters();
            // Group names are matched exactly and counter names case-insensitively. Counters not
            // listed within a known group are ignored, but any unrecognized group fails the run.
            for (String groupName : counters.getGroupNames()) {
                CounterGroup group = counters.getGroup(groupName);
                // Checks the general map, shuffle and reduce counters, plus per-table byte and
                // record counts whose names embed the project, table and partition of the default
                // specs.
                if (groupName
                        .equals("com.alibaba.alsario.wrapper.counter.Counter")) {
                    Iterator<Counter> iter = group.iterator();
                    while (iter.hasNext()) {
                        Counter counter = iter.next();
                        String counterName = counter.getName();
                        if (counterName.equalsIgnoreCase("MAP_INPUT_BYTES")) {
                            assertCounter(counterName, counter.getValue(), 11425L);
                        } else if (counterName.equalsIgnoreCase("MAP_INPUT_RECORDS")) {
                            assertCounter(counterName, counter.getValue(), 2500L);
                        } else if (counterName.equalsIgnoreCase("MAP_OUTPUT_BYTES")) {
                            assertCounter(counterName, counter.getValue(), 1494L);
                        } else if (counterName.equalsIgnoreCase("MAP_OUTPUT_RECORDS")) {
                            assertCounter(counterName, counter.getValue(), 9L);
                        } else if (counterName.equalsIgnoreCase("MAP_SHUFFLE_BYTES") ||
                                counterName.equalsIgnoreCase("REDUCE_INPUT_BYTES")) {
                            assertCounter(counterName, counter.getValue(), 79060L);
                        } else if (counterName.equalsIgnoreCase("MAP_SHUFFLE_RECORDS") ||
                                counterName.equalsIgnoreCase("REDUCE_INPUT_RECORDS")) {
                            assertCounter(counterName, counter.getValue(), 5000L);
                        } else if (counterName.equalsIgnoreCase("REDUCE_INPUT_GROUPS")) {
                            assertCounter(counterName, counter.getValue(), 618L);
                        } else if (counterName.equalsIgnoreCase("REDUCE_OUTPUT_BYTES")) {
                            assertCounter(counterName, counter.getValue(), 1980L);
                        } else if (counterName.equalsIgnoreCase("REDUCE_OUTPUT_RECORDS")) {
                            assertCounter(counterName, counter.getValue(), 618L);
                        } else if (counterName.equalsIgnoreCase("map_input_[example_prj.multi_in_t1]_bytes")) {
                            assertCounter(counterName, counter.getValue(), 2285L);
                        } else if (counterName.equalsIgnoreCase("map_input_[example_prj.multi_in_t1]_records")) {
                            assertCounter(counterName, counter.getValue(), 500L);
                        } else if (counterName.equalsIgnoreCase("map_input_[example_prj.multi_in_t2]_[pt=2]_bytes")) {
                            assertCounter(counterName, counter.getValue(), 9140L);
                        } else if (counterName.equalsIgnoreCase("map_input_[example_prj.multi_in_t2]_[pt=2]_records")) {
                            assertCounter(counterName, counter.getValue(), 2000L);
                        } else if (counterName.equalsIgnoreCase("map_output_[example_prj.multi_out_t1]_bytes")) {
                            assertCounter(counterName, counter.getValue(), 504L);
                        } else if (counterName.equalsIgnoreCase("map_output_[example_prj.multi_out_t1]_records")) {
                            assertCounter(counterName, counter.getValue(), 3L);
                        } else if (counterName.equalsIgnoreCase("map_output_[example_prj.multi_out_t2]_[a=1/b=1]_bytes")) {
                            assertCounter(counterName, counter.getValue(), 495L);
                        } else if (counterName.equalsIgnoreCase("map_output_[example_prj.multi_out_t2]_[a=1/b=1]_records")) {
                            assertCounter(counterName, counter.getValue(), 3L);
                        } else if (counterName.equalsIgnoreCase("map_output_[example_prj.multi_out_t2]_[a=2/b=2]_bytes")) {
                            assertCounter(counterName, counter.getValue(), 495L);
                        } else if (counterName.equalsIgnoreCase("map_output_[example_prj.multi_out_t2]_[a=2/b=2]_records")) {
                            assertCounter(counterName, counter.getValue(), 3L);
                        } else if (counterName.equalsIgnoreCase("reduce_output_[example_prj.multi_out_t1]_bytes")) {
                            assertCounter(counterName, counter.getValue(), 331L);
                        } else if (counterName.equalsIgnoreCase("reduce_output_[example_prj.multi_out_t1]_records")) {
                            assertCounter(counterName, counter.getValue(), 62L);
                        } else if (counterName.equalsIgnoreCase("reduce_output_[example_prj.multi_out_t2]_[a=1/b=1]_bytes")) {
                            assertCounter(counterName, counter.getValue(), 648L);
                        } else if (counterName.equalsIgnoreCase("reduce_output_[example_prj.multi_out_t2]_[a=1/b=1]_records")) {
                            assertCounter(counterName, counter.getValue(), 198L);
                        } else if (counterName.equalsIgnoreCase("reduce_output_[example_prj.multi_out_t2]_[a=2/b=2]_bytes")) {
                            assertCounter(counterName, counter.getValue(), 1001L);
                        } else if (counterName.equalsIgnoreCase("reduce_output_[example_prj.multi_out_t2]_[a=2/b=2]_records")) {
                            assertCounter(counterName, counter.getValue(), 358L);
                        }
                    }
                } else if (groupName
                        .equals("com.alibaba.alsario.wrapper.counter.FileSystemCounter")) {
                    // For the file-system group, checks the total bytes read and written.
                    Iterator<Counter> iter = group.iterator();
                    while (iter.hasNext()) {
                        Counter counter = iter.next();
                        String counterName = counter.getName();
                        if (counterName.equalsIgnoreCase("PANGU_READ")) {
                            assertCounter(counterName, counter.getValue(), 79107L);
                        } else if (counterName.equalsIgnoreCase("PANGU_WRITE")) {
                            assertCounter(counterName, counter.getValue(), 79156L);
                        }
                    }
                } else if (groupName
                        .equals("com.alibaba.alsario.wrapper.counter.JobCounter")) {
                    // For the job group, checks the number of launched map and reduce tasks.
                    Iterator<Counter> iter = group.iterator();
                    while (iter.hasNext()) {
                        Counter counter = iter.next();
                        String counterName = counter.getName();
                        if (counterName.equalsIgnoreCase("TOTAL_LAUNCHED_MAPS")) {
                            assertCounter(counterName, counter.getValue(), 3L);
                        } else if (counterName.equalsIgnoreCase("TOTAL_LAUNCHED_REDUCES")) {
                            assertCounter(counterName, counter.getValue(), 1L);
                        }
                    }
                } else {
                    throw new IOException("Unknown counter group: " + groupName);
                }
            }
        }
        // Reached only when no counter check threw.
        System.exit(0);
    }
}
