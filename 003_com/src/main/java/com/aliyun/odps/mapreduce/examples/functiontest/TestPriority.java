/*
 * Checks that the client-side priority reported by OdpsConf equals the first argument, and throws
 * before submitting anything if it does not. It then runs a job with one map task that does no
 * work, setting the job priority from the optional second argument.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;
import com.aliyun.odps.mapreduce.OdpsConf;

import java.io.IOException;

public class TestPriority {

  public static class MapperClass extends Mapper<Text, LongWritable> {
    @Override
    public void run(MapContext<Text, LongWritable> context) throws IOException,
        InterruptedException {}
  }

  public static void main(String[] args) throws Exception {
    if (args.length != 1 && args.length != 2) {
      System.err.println("Usage: <clt_priority> [<pg_prority>]");
      System.exit(2);
    }

    // A first argument that is not an integer throws NumberFormatException here.
    if (OdpsConf.getInstance().getPriority() != Integer.parseInt(args[0])) {
      throw new Exception("unexpected fail");
    }

    JobConf conf = new JobConf();
    conf.setMapperClass(MapperClass.class);
    conf.setAllowNoInput(true);
    conf.setNumMapTasks(1);
    // Without a second argument, no job priority is set, and the configuration's existing value
    // stands.
    if (args.length >= 2) {
      conf.setJobPriority(Integer.parseInt(args[1]));
    }

    JobClient.runJob(conf);
  }

}
