/*
 * A function test that pushes large map outputs through a 64 MB sort buffer. Each map task runs
 * with no input and writes one 10M-character Text value per reduce task, under keys 0 to
 * reduceNum-1. The reducer counts how many values arrive for each key and writes that count and
 * the key to the output table named on the command line. Each of the 30 map tasks writes every key
 * once, so a key that received output from all 30 gets a count of 30.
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

public class TestMapSpillRecord {

  /**
   * 为每个reduce输出一条10MB大小的record，内容为taskId的首个字符
   */
  public static class TokenizerMapper extends Mapper<LongWritable, Text> {

    public void run(MapContext<LongWritable, Text> context) throws IOException, InterruptedException {
      int reduceNum = context.getConfiguration().getNumReduceTasks();
      int taskId = context.getTaskAttemptID().getTaskId();

      for (int i = 0; i < reduceNum; i++) {
        // The buffer holds 10 * 1024 * 1024 = 10,485,760 chars. A fresh array and Text are built
        // for every reduce task rather than reused.
        char[] cs = new char[1024 * 1024 * 10];
        // Only the first decimal digit of the task id fills the buffer, so task 23 writes all '2's
        // and task 7 writes all '7's.
        Arrays.fill(cs, Integer.toString(taskId).charAt(0));
        Text data = new Text(new String(cs));
        context.write(new LongWritable(i), data);

      }
    }
  }


  /**
   * 对key相同的组求record的数量，然后输出
   */
  public static class SumReducer extends Reducer<LongWritable, Text> {
    /**
     * Created once in setup, then overwritten column by column on each reduce call before it is
     * written.
     */
    private Record result = null;

    @Override
    protected void setup(ReduceContext<LongWritable, Text> context) throws IOException,
                                                             InterruptedException {
      result = context.createOutputRecord();
    }

    @Override
    public void reduce(LongWritable key, Iterable<Text> values, ReduceContext<LongWritable, Text> context)
        throws IOException, InterruptedException {

      int num = 0;
      for (Text val : values) {
        num += 1;
      }

      // Column 0 gets the count as text and column 1 the key. The values themselves are only
      // counted, never read.
      result.set(0, new Text(String.valueOf(num)));
      result.set(1, key);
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
    job.setMapOutputKeyClass(LongWritable.class);
    job.setMapOutputValueClass(Text.class);

    job.setAllowNoInput(true);
    job.setNumMapTasks(30);
    job.setSortMB(64);

    // 写output 表
    TableOutputFormat.addOutput(new TableInfo(args[0]), job);

    JobClient.runJob(job);
  }
}
