/*
 * Submits a job that reads from a chosen number of input tables. The mapper overrides run with an
 * empty body, so no records are read and nothing is written.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.io.NullWritable;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.TableInputFormat;
import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;

import java.io.IOException;

public class TestMaxInputTableNum {

  /**
   * 空map
   */
  public static class MapperClass extends Mapper<NullWritable, NullWritable> {

    public void run(MapContext<NullWritable, NullWritable> context) throws IOException {
    }
  }

  public static void main(String[] args) throws Exception {

    if (args.length < 2) {
      System.err.println("Usage: TestMaxInputTableNum <name prefix> <count> [<other input>]");
      System.exit(2);
    }
    JobConf job = new JobConf();

    int count = Integer.parseInt(args[1]);

    // Tables are named prefix_0 through prefix_(count-1); prefix "t" with count 3 adds t_0, t_1
    // and t_2.
    for (int i = 0; i < count; i ++) {
      TableInputFormat.addInput(new TableInfo(args[0] + "_" + i), job);
    }

    // An optional third argument adds one more table beyond the numbered ones.
    if (args.length > 2) {
      TableInputFormat.addInput(new TableInfo(args[2]), job);
    }

    job.setMapperClass(MapperClass.class);
    job.setMapOutputKeyClass(NullWritable.class);
    job.setMapOutputValueClass(NullWritable.class);

    JobClient.runJob(job);
  }
}
