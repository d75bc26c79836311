/*
 * Runs a job whose single map task has no input table and emits one string of about nine million
 * characters, so that a very large value has to pass through the record write path. With zero
 * reduce tasks, the mapper writes that string straight into the output table as a record.
 * Otherwise, it emits the string as a key with count 1, and the reducer writes each distinct key
 * once into column 0.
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

public class TestJNIWriteRecord {

  /**
   * map任务，写出一条约 9M 字符的超长数据
   */
  public static class MyMapper extends Mapper<Text, LongWritable> {

    public void run(MapContext<Text, LongWritable> context)
        throws IOException, InterruptedException {
      JobConf job = context.getConfiguration();
      String str = new String(new char[1024 * 9 * 1024]);
      Text text = new Text(str);
      LongWritable one = new LongWritable(1);
      // The reduce count set in main picks the path: with 0, a record goes directly to the table;
      // with any other count, the pair goes through the shuffle to MyReducer.
      if (job.getNumReduceTasks() == 0) {
        Record record = context.createOutputRecord();
        record.set(0, text);
        context.write(record);
      } else {
        context.write(text, one);
      }
    }
  }


  // reduce任务逻辑，只输出一个单词，也就是去重的功能
  public static class MyReducer extends Reducer<Text, LongWritable> {
    @Override
    public void reduce(Text key, Iterable<LongWritable> values, ReduceContext<Text, LongWritable> context)
        throws IOException {
      Record result = context.createOutputRecord();
      // The values are never read, so each distinct key yields exactly one row whatever its count.
      result.set(0, key);
      context.write(result);
    }
  }

  public static void main(String[] args) throws IOException {
    if (args.length != 2) {
      System.out.println("TestJNIWriteRecord <out_table> <reduce_num>");
      return;
    }

    JobConf job = new JobConf();
    job.setMapperClass(MyMapper.class);
    job.setMapOutputKeyClass(Text.class);
    job.setMapOutputValueClass(LongWritable.class);
    job.setAllowNoInput(true);
    job.setNumMapTasks(1);
    // args[1] is parsed as an int, so a non-numeric count throws NumberFormatException before the
    // job is submitted.
    job.setNumReduceTasks(Integer.parseInt(args[1]));
    job.setReducerClass(MyReducer.class);

    TableInfo outputTable = new TableInfo(args[0]);
    TableOutputFormat.addOutput(outputTable, job);

    JobClient.runJob(job);
  }
}
