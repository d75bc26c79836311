/*
 * Runs two map-only jobs on one table. The first writes a single row holding Long.MIN_VALUE in
 * column 0. The second reads the table back and fails unless that column comes back as
 * NullWritable, so the round trip checks that Long.MIN_VALUE is read back as null rather than as a
 * number.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.Record;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.NullWritable;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.TableInputFormat;
import com.aliyun.odps.io.TableOutputFormat;
import com.aliyun.odps.io.Writable;
import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;

import java.io.IOException;

/**
 * interface of input table and output table
 */
public class TestLongMinvalue {

  /**
   * map任务，将 Long.MIN_VALUE 写入表
   */
  public static class Mapper1 extends Mapper {
    public void run(MapContext context)
        throws IOException, InterruptedException {
      // With no input, run writes exactly one record per map task, and main sets one map task, so
      // the table gets one row.
      Record record = context.createOutputRecord();
      LongWritable one = new LongWritable(Long.MIN_VALUE);
      record.set(0, one);
      context.write(record);
    }
  }

  // 对数据值进行检查，读回的值应为 null
  public static class Mapper2 extends Mapper {

    @Override
    protected void map(LongWritable key, Record record,
                       MapContext context) throws IOException, InterruptedException {
      Writable col = record.get(0);
      System.out.println("col: " + col);
      // Any value that is not a NullWritable, such as the number itself, makes the task fail.
      if (col != null && col instanceof NullWritable) {
        return;
      } else {
        throw new IOException("test long min value failed.");
      }
    }
  }

  public static void main(String[] args) throws IOException {
    if (args.length != 1) {
      System.out.println("TestLongMinvalue <table>");
      return;
    }

    // mapper 写入测试数据
    JobConf job = new JobConf();
    job.setMapperClass(Mapper1.class);
    job.setAllowNoInput(true);
    job.setNumMapTasks(1);
    job.setNumReduceTasks(0);
    TableInfo outputTable = new TableInfo(args[0]);
    TableOutputFormat.addOutput(outputTable, job);
    JobClient.runJob(job);

    // 输入表作为输出表的检测
    JobConf job2 = new JobConf();
    // This job reads the table the first job filled, so it must start only after the first runJob
    // has returned.
    job2.setMapperClass(Mapper2.class);
    job2.setNumReduceTasks(0);
    TableInfo inputTable = new TableInfo(args[0]);
    TableInputFormat.addInput(inputTable, job2);
    JobClient.runJob(job2);
  }
}
