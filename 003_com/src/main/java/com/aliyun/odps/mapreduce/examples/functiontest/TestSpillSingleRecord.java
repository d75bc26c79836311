/*
 * Each map task writes one very large Text key twice, to test how the framework handles a record
 * larger than the sort buffer. The key is every character set to the first digit of the task id,
 * so each task has its own key. The reducer sums the counts and writes the key's first character
 * with the total. For example, a task with id 1 yields the row ("1", 2). The job has no input, two
 * map tasks and a sort buffer set through setSortMB(64).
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
import java.util.Arrays;

public class TestSpillSingleRecord {

  public static class TokenizerMapper extends Mapper<Text, LongWritable> {
    public void run(MapContext<Text, LongWritable> context)
        throws IOException, InterruptedException {
      // The key has 67108864 + 1 characters, all digits, so its UTF-8 encoding is that many bytes.
      char[] c = new char[67108864 + 1];
      Arrays.fill(c, Integer.toString(context.getTaskAttemptID().getTaskId())
          .charAt(0));
      Text text = new Text(new String(c));
      LongWritable lw = new LongWritable(1);
      for (int i = 0; i < 2; i++) {
        context.write(text, lw);
      }
    }
  }

  public static class SumReducer extends Reducer<Text, LongWritable> {

    private LongWritable sum = new LongWritable();
    private Record result = null;

    @Override
    protected void setup(ReduceContext<Text, LongWritable> context)
        throws IOException, InterruptedException {
      result = context.createOutputRecord();
    }

    @Override
    public void reduce(Text key, Iterable<LongWritable> values,
                       ReduceContext<Text, LongWritable> context
    ) throws IOException, InterruptedException {
      int sumValue = 0;
      for (LongWritable value : values) {
        sumValue += value.get();
      }
      sum.set(sumValue);
      // Only the first character is kept, so the output row is small whatever the key's length.
      result.set(0, new Text(key.toString().charAt(0) + ""));
      result.set(1, sum);
      context.write(result);
    }
  }

  public static void main(String[] args) throws Exception {
    if (args.length != 1) {
      System.err.println("Usage: xxx <out_table>");
      System.exit(2);
    }
    JobConf job = new JobConf();
    job.setMapperClass(TokenizerMapper.class);
    job.setReducerClass(SumReducer.class);
    job.setMapOutputKeyClass(Text.class);
    job.setMapOutputValueClass(LongWritable.class);
    // No input table is needed, so the two map tasks run with nothing to read.
    job.setAllowNoInput(true);
    job.setNumMapTasks(2);
    job.setSortMB(64);

    TableOutputFormat.addOutput(new TableInfo(args[0]), job);

    JobClient.runJob(job);

  }
}
