/*
 * Runs a job with two map tasks, no input and one reducer, writing to the table named by the only
 * argument. The mapper adds nothing to Mapper. The reducer overrides run and writes one fixed
 * record without reading any keys.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.Record;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.TableOutputFormat;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.Mapper;
import com.aliyun.odps.mapreduce.ReduceContext;
import com.aliyun.odps.mapreduce.Reducer;

import java.io.IOException;

public class TestEmptyShuffleData {

  public static class MapperClass extends Mapper<Text, LongWritable> {}

  public static class ReducerClass extends Reducer<Text, LongWritable> {
    public void run(
      ReduceContext<Text, LongWritable> context)
      throws IOException, InterruptedException {
      // This record fixes the output table's shape: Text in column 0 and a long in column 1. It is
      // written once per reduce task, and the job has one.
      Record record = context.createOutputRecord();
      record.set(0, new Text("xxx"));
      record.set(1, new LongWritable(1));
      context.write(record);
    }
  }

  public static void main(String[] args) throws Exception {

    if (args.length != 1) {
      System.err.println("Usage: xxx <out_table>");
      System.exit(2);
    }

    JobConf job = new JobConf();
    job.setMapperClass(MapperClass.class);
    job.setReducerClass(ReducerClass.class);
    job.setMapOutputKeyClass(Text.class);
    job.setMapOutputValueClass(LongWritable.class);
    job.setAllowNoInput(true);
    job.setNumMapTasks(2);
    job.setNumReduceTasks(1);

    TableOutputFormat.addOutput(
        new TableInfo(args[0]), job);

    JobClient.runJob(job);
  }

}
