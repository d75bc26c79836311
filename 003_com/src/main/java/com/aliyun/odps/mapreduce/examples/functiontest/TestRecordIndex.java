/*
 * Runs a word-count job over table records and probes Record methods with indexes 10 and -1. The
 * mapper emits each field's string form with count 1, and the combiner and reducer add up counts;
 * the reducer writes the key and sum into columns 0 and 1. Each probe is wrapped in a labelled
 * ExceptionCodeBlock and handed to TestUtils.runExceptionCode: the mapper probes reads on every
 * input record and set on an output record in cleanup, and the reducer probes both on each record
 * it writes. With "negative" as the third argument, the reducer then calls set at index 10
 * directly, outside any wrapper.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.Record;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.NullWritable;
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

public class TestRecordIndex {

  /**
   * Probes set at index 10 and -1, one labelled block per index.
   */
  private static void verifySet(final Record record) throws IOException {
    TestUtils.runExceptionCode(new ExceptionCodeBlock("set upper bound") {

      @Override
      public void run() throws Exception {
        record.set(10, NullWritable.get());
      }

    });

    TestUtils.runExceptionCode(new ExceptionCodeBlock("set lower bound") {

      @Override
      public void run() throws Exception {
        record.set(-1, NullWritable.get());
      }

    });
  }

  /**
   * Same two-index probes for get, isNull and getField.
   */
  private static void verifyGet(final Record record) throws IOException {
    TestUtils.runExceptionCode(new ExceptionCodeBlock("get upper bound") {

      @Override
      public void run() throws Exception {
        record.get(10);
      }

    });

    TestUtils.runExceptionCode(new ExceptionCodeBlock("get lower bound") {

      @Override
      public void run() throws Exception {
        record.get(-1);
      }

    });

    TestUtils.runExceptionCode(new ExceptionCodeBlock("isNull upper bound") {

      @Override
      public void run() throws Exception {
        record.isNull(10);
      }

    });

    TestUtils.runExceptionCode(new ExceptionCodeBlock("isNull lower bound") {

      @Override
      public void run() throws Exception {
        record.isNull(-1);
      }

    });

    TestUtils.runExceptionCode(new ExceptionCodeBlock("getField upper bound") {

      @Override
      public void run() throws Exception {
        record.getField(10);
      }

    });

    TestUtils.runExceptionCode(new ExceptionCodeBlock("getField lower bound") {

      @Override
      public void run() throws Exception {
        record.getField(-1);
      }

    });
  }

  public static class TokenizerMapper extends Mapper<Text, LongWritable> {
    /**
     * Shared constant count of 1 for every emitted word; word is reused for each write.
     */
    private final static LongWritable one = new LongWritable(1);
    private Text word = new Text();

    public void map(LongWritable key, Record vals, MapContext<Text, LongWritable> context)
        throws IOException, InterruptedException {
      for (int i = 0; i < vals.size(); i++) {
        // Every field, whatever its type, becomes a key through its toString form.
        word.set(vals.get(i).toString());
        context.write(word, one);
      }
      verifyGet(vals);
    }

    @Override
    public void cleanup(MapContext<Text, LongWritable> context) throws IOException {
      // Only checks set bounds on a fresh output record; nothing is written here.
      Record record = context.createOutputRecord();
      verifySet(record);
    }
  }

  public static class SumCombiner extends Combiner<Text, LongWritable> {

    private LongWritable result = new LongWritable();

    @Override
    protected void combine(Text key, Iterable<LongWritable> values,
        CombineContext<Text, LongWritable> context) throws IOException, InterruptedException {
      // Partial counts are added into an int before being stored, so a total past
      // Integer.MAX_VALUE wraps.
      int sum = 0;
      for (LongWritable val : values) {
        sum += val.get();
      }
      result.set(sum);
      context.write(key, result);
    }
  }

  public static class SumReducer extends Reducer<Text, LongWritable> {
    private LongWritable sum = new LongWritable();

    @Override
    public void reduce(Text key, Iterable<LongWritable> values,
        ReduceContext<Text, LongWritable> context) throws IOException, InterruptedException {
      // Values may already be partial sums from the combiner; they are added into an int the same
      // way.
      int sums = 0;
      for (LongWritable val : values) {
        sums += val.get();
      }
      sum.set(sums);
      Record record = context.createOutputRecord();

      // Word goes to column 0 and count to column 1 of the output table.
      record.set(0, key);
      record.set(1, sum);

      // The row is written before the probes, so it is emitted even if a probe fails.
      context.write(record);
      verifySet(record);
      verifyGet(record);
      // The option defaults to "positive"; only "negative" triggers the unwrapped set at index 10.
      String opt = context.getConfiguration().get("other.option", "positive");
      if (opt.equals("negative")) {
        record.set(10, NullWritable.get());
      }
    }
  }

  public static void main(String[] args) throws Exception {
    // Needs the input and output table names; an optional third argument goes into other.option.
    if (args.length < 2) {
      System.err.println("Usage: wordcount <in_table> <out_table> [negative]");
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
    
    if (args.length > 2) {
      job.set("other.option", args[2]);
    }
    
    JobClient.runJob(job);
  }
}
