/*
 * Runs a job over the single table named on the command line, with a mapper that adds nothing to
 * Mapper. main sets no output table, reducer or task counts. With the wrong number of arguments it
 * prints usage and returns without submitting.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.TableInputFormat;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.Mapper;

import java.io.IOException;

public class TestEmptyInput {

  public static class EmptyInputMapper extends
                                      Mapper<LongWritable, Text> {}

  public static void main(String[] args) throws IOException {
    if (args.length != 1) {
      System.out.println("TestEmptyInput <in_table>");
      return;
    }

    JobConf job = new JobConf();
    job.setMapperClass(EmptyInputMapper.class);

    TableInputFormat.addInput(
      new TableInfo(args[0]), job);

    JobClient.runJob(job);
  }

}
