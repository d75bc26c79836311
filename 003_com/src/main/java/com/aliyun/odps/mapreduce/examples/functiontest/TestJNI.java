/*
 * Runs a word count whose mapper and reducer each load the native library test_jni and compare
 * TestUtils.add with plain Java addition before doing their normal work. A mismatch fails the task
 * with an IOException that names the expected and actual sums. main requires an input table and an
 * output table.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.Record;
import com.aliyun.odps.graph.examples.utils.TestUtils;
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

public class TestJNI {

  public static class TokenizerMapper extends Mapper<Text, LongWritable> {
    static {
      // Runs once, when the class is initialized in the task process; because both classes load
      // the library, it is present whether a map or a reduce task runs there.
      System.loadLibrary("test_jni");
    }

    private final static LongWritable one = new LongWritable(1L);
    private Text word = new Text();

    @Override
    public void map(LongWritable key, Record record, MapContext<Text, LongWritable> context)
        throws IOException, InterruptedException {

      // Example: key 7 must give 8; on failure add is called a second time to build the message.
      if (TestUtils.add(key.get(), 1L) != key.get() + 1) {
        throw new IOException("add fail, expect " + (key.get() + 1) + ", but "
            + TestUtils.add(key.get(), 1L));
      }
      for (int i = 0; i < record.size(); i++) {
        word.set(record.get(i).toString());
        context.write(word, one);
      }
    }
  }

  public static class SumReducer extends Reducer<Text, LongWritable> {
    static {
      System.loadLibrary("test_jni");
    }

    private LongWritable sum = new LongWritable();
    private Record result = null;

    @Override
    protected void setup(ReduceContext<Text, LongWritable> context) throws IOException,
        InterruptedException {
      result = context.createOutputRecord();
    }

    @Override
    public void reduce(Text key, Iterable<LongWritable> values, ReduceContext<Text, LongWritable> context)
        throws IOException, InterruptedException {
      // context.getNumReduceTasks() supplies the operand for the check on every reduce call.
      int rd = context.getNumReduceTasks();

      if (TestUtils.add(rd, 1L) != rd + 1) {
        throw new IOException("add fail, expect " + (rd + 1) + ", but " + TestUtils.add(rd, 1L));
      }
      // Totals the 1s emitted for this value, then writes the value to column 0 and the total to
      // column 1.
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

    // Any argument count other than two prints usage and exits with status 2.
    if (args.length != 2) {
      System.err.println("Usage: TestJNI <in_table> <out_table>");
      System.exit(2);
    }

    JobConf job = new JobConf();
    job.setMapperClass(TokenizerMapper.class);
    job.setReducerClass(SumReducer.class);

    job.setMapOutputKeyClass(Text.class);
    job.setMapOutputValueClass(LongWritable.class);

    TableInputFormat.addInput(new TableInfo(args[0]), job);
    TableOutputFormat.addOutput(new TableInfo(args[1]), job);

    JobClient.runJob(job);
  }
}
