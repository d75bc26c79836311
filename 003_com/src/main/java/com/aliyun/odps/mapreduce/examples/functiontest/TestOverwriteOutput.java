/*
 * Counts how often each field value occurs across one whole table and two partitions of a second
 * table. It then routes each (word, count) record to one of five outputs chosen by count modulo 5.
 * The mapper emits every column of every record with a count of one. The reducer sums the counts
 * for each word, and each total goes either to the default output or to one of the labelled
 * partitions "out1" to "out4" of the second output table.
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

public class TestOverwriteOutput {

  public static final Log LOG = LogFactory.getLog(TestOverwriteOutput.class);

  public static class TokenizerMapper extends Mapper<Text, LongWritable> {

    private static final LongWritable one = new LongWritable(1);
    private Text word = new Text();

    @Override
    public void map(LongWritable recordNum, Record record,
        MapContext<Text, LongWritable> context) throws IOException,
        InterruptedException {
      for (int i = 0; i < record.size(); i++) {
        // Every input column must hold a Text value, or this cast throws ClassCastException.
        word.set((Text) record.get(i));
        context.write(word, one);
      }
    }

  }

  public static class SumReducer extends Reducer<Text, LongWritable> {

    /**
     * The sum and the output records are created once and overwritten on every reduce call, so
     * each record is filled completely before it is written.
     */
    private LongWritable sum = new LongWritable();
    private Record result = null;
    private Record result1 = null;
    private Record result2 = null;
    private Record result3 = null;
    private Record result4 = null;

    @Override
    protected void setup(ReduceContext<Text, LongWritable> context)
        throws IOException, InterruptedException {
      // The unlabelled record belongs to the default output, and each labelled record matches a
      // label registered in main, so the labels must stay in step.
      result = context.createOutputRecord();
      result1 = context.createOutputRecord("out1");
      result2 = context.createOutputRecord("out2");
      result3 = context.createOutputRecord("out3");
      result4 = context.createOutputRecord("out4");
    }

    @Override
    public void reduce(Text key, Iterable<LongWritable> values,
        ReduceContext<Text, LongWritable> context) throws IOException,
        InterruptedException {
      int sumValue = 0;
      for (LongWritable val : values) {
        // The int accumulator takes each long through compound assignment, which narrows back to
        // int, so a total above the int range wraps.
        sumValue += val.get();
      }
      sum.set(sumValue);
      // Worked example: a word counted 7 times gives 7 % 5 = 2 and goes to "out2", while 10 gives
      // 0 and goes to the default output. A negative total would give a negative remainder that
      // matches no branch, and nothing would be written.
      long mod = sum.get() % 5;

      if (mod == 0) {
        result.set(0, key);
        result.set(1, sum);
        context.write(result);
      } else if (mod == 1) {
        result1.set(0, key);
        result1.set(1, sum);
        context.write(result1, "out1");
      } else if (mod == 2) {
        result2.set(0, key);
        result2.set(1, sum);
        context.write(result2, "out2");
      } else if (mod == 3) {
        result3.set(0, key);
        result3.set(1, sum);
        context.write(result3, "out3");
      } else if (mod == 4) {
        result4.set(0, key);
        result4.set(1, sum);
        context.write(result4, "out4");
      }
    }
  }

  public static void main(String[] args) throws Exception {

    String table1 = "multi_in_t1";
    String table2 = "multi_in_t2";
    String output1 = "multi_out_t1";
    String output2 = "multi_out_t2";

    // Exactly four arguments replace all four table names. Any other count silently keeps the
    // defaults.
    if (args.length == 4) {
      table1 = args[0];
      table2 = args[1];
      output1 = args[2];
      output2 = args[3];
    }

    JobConf job = new JobConf();
    job.setMapperClass(TokenizerMapper.class);
    job.setReducerClass(SumReducer.class);

    job.setMapOutputKeyClass(Text.class);
    job.setMapOutputValueClass(LongWritable.class);

    TableInputFormat.addInput(new TableInfo(table1), job);
    TableInputFormat.addInput(new TableInfo(table2, "pt=2"), job);
    TableInputFormat.addInput(new TableInfo(table2, "pt=1/ds=1"), job);

    // Output1 is unlabelled, so it receives the records written without a label, while the four
    // partitions of output2 are bound to the labels used in reduce. The extra boolean argument is
    // omitted for out1, false for out2 and out3, and true for out4.
    TableOutputFormat.addOutput(new TableInfo(output1), job);
    TableOutputFormat.addOutput(new TableInfo(output2, "a=1/b=1"), "out1", job);
    TableOutputFormat.addOutput(new TableInfo(output2, "a=2/b=2"), "out2",
        false, job);
    TableOutputFormat.addOutput(new TableInfo(output2, "a=2/b=3"), "out3",
        false, job);
    TableOutputFormat.addOutput(new TableInfo(output2, "a=4/b=4"), "out4",
        true, job);

    JobClient.runJob(job);

    System.exit(0);
  }
}
