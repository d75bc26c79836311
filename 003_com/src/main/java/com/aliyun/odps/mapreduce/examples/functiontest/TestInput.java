/*
 * Runs a word count over two input tables, and each task's setup checks that the partition
 * information the framework reports matches what main registered. main stores the table names
 * under testinput.in1, testinput.in2 and testinput.out, so the mapper and reducer can compare them
 * with getInputTableInfo and getOutputTableInfo. Any mismatch throws IOException from setup. The
 * mapper emits each of a record's two column values with count 1, and the reducer sums the counts
 * per value and writes them to the default output.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.Record;
import com.aliyun.odps.io.LongWritable;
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TestInput {
  public static final Log LOG = LogFactory.getLog(TestInput.class);

  public static class TokenizerMapper extends Mapper<Text, LongWritable> {
    private final static LongWritable one = new LongWritable(1L);
    private Text word = new Text();
    private TableInfo intable = null;

    @Override
    protected void setup(MapContext<Text, LongWritable> context) throws IOException,
        InterruptedException {
      super.setup(context);

      intable = context.getInputTableInfo();
      String in1Name = context.getConfiguration().get("testinput.in1");
      // Each check runs only when the task's table name equals the configured name, so a task
      // reading the other table skips it. If one name were given for both inputs, both checks
      // would apply and no partition spec could pass them both.
      if (intable.getTableName().equals(in1Name)) {
        if (intable.getPartSpecMap().size() != 0 || !intable.getPartSpec().equals("")) {
          throw new IOException("setup failed");
        }
      }
      String in2Name = context.getConfiguration().get("testinput.in2");
      if (intable.getTableName().equals(in2Name)) {
        // in2 was registered with spec pt=2, yet the reported map must hold two entries, so the
        // task must see a two-level spec that starts with pt=2, such as pt=2/ds=1.
        if (intable.getPartSpecMap().size() != 2 || !intable.getPartSpec().startsWith("pt=2")) {
          throw new IOException("setup failed");
        }
      }
    }

    @Override
    protected void cleanup(MapContext<Text, LongWritable> context) throws IOException,
        InterruptedException {
      super.cleanup(context);
    }

    @Override
    public void map(LongWritable key, Record record, MapContext<Text, LongWritable> context)
        throws IOException, InterruptedException {

      // Any column count other than two fails the task, so both input tables must have exactly two
      // columns.
      if (record.size() != 2) {
        throw new IOException("map failed");
      }

      for (int i = 0; i < record.size(); i++) {
        word.set(new Text(record.get(i).toString()));
        context.write(word, one);
      }
    }
  }

  public static class SumReducer extends Reducer<Text, LongWritable> {
    private LongWritable sum = new LongWritable();
    private Record result = null;
    private TableInfo outTable = null;

    @Override
    protected void setup(ReduceContext<Text, LongWritable> context) throws IOException,
        InterruptedException {
      // One output record is reused for every reduce call, and only its columns 0 and 1 are set.
      result = context.createOutputRecord();
      outTable = context.getOutputTableInfo();
      String outName = context.getConfiguration().get("testinput.out");

      // default output
      if (outTable.getTableName().equals(outName)) {
        if (outTable.getPartSpecMap().size() != 2 || !outTable.getPartSpec().equals("pt=2/ds=3")) {
          throw new IOException("setup failed");
        }
      } else {
        throw new IOException("setup failed");
      }

      // Both outputs share one table name, so only the spec, pt=1/ds=2 for label "out", tells this
      // labelled output apart from the default.
      outTable = context.getOutputTableInfo("out");
      if (outTable.getTableName().equals(outName)) {
        if (outTable.getPartSpecMap().size() != 2 || !outTable.getPartSpec().equals("pt=1/ds=2")) {
          throw new IOException("setup failed");
        }
      } else {
        throw new IOException("setup failed");
      }
    }

    @Override
    public void reduce(Text key, Iterable<LongWritable> values, ReduceContext<Text, LongWritable> context)
        throws IOException, InterruptedException {
      // Example: values 1, 1 and 1 for key "a" give sum 3, written as ("a", 3) to the default
      // output only, because write is called without a label.
      int sum = 0;
      for (LongWritable val : values) {
        sum += val.get();
      }
      this.sum.set(sum);
      result.set(0, key);
      result.set(1, this.sum);
      context.write(result);
    }
  }

  public static void main(String[] args) throws Exception {
    String inputTable1 = "multi_in_t1";
    String inputTable2 = "multi_in_t2";
    String outputTable = "testinput_out";

    // Table names are overridden only when exactly three arguments are given; any other count
    // keeps all three defaults.
    if (args.length == 3) {
      inputTable1 = args[0];
      inputTable2 = args[1];
      outputTable = args[2];
    }

    JobConf job = new JobConf();
    job.set("testinput.in1", inputTable1);
    job.set("testinput.in2", inputTable2);
    job.set("testinput.out", outputTable);

    job.setMapperClass(TokenizerMapper.class);
    job.setReducerClass(SumReducer.class);

    job.setMapOutputKeyClass(Text.class);
    job.setMapOutputValueClass(LongWritable.class);

    // The first input is added without a partition spec and the second with pt=2, which matches
    // the mapper's empty-spec and pt=2 checks.
    TableInputFormat.addInput(new TableInfo(inputTable1), job);
    TableInputFormat.addInput(new TableInfo(inputTable2, "pt=2"), job);

    TableOutputFormat.addOutput(new TableInfo(outputTable, "pt=2/ds=3"), job);
    TableOutputFormat.addOutput(new TableInfo(outputTable, "pt=1/ds=2"), "out", job);

    JobClient.runJob(job);
  }
}
