/*
 * Runs a map-only job with no input in which every map task prints one line; the map task count
 * comes from args[0].
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;

import java.io.IOException;

public class TestMapOnly {

  public static class MapperClass extends Mapper {

    public void run(MapContext context) throws IOException, InterruptedException {
      System.out.println("hi, odps mr!");
    }
  }

  public static void main(String[] args) throws IOException {
    JobConf job = new JobConf();
    job.setMapperClass(MapperClass.class);
    job.setAllowNoInput(true);
    // args[0] must be present and numeric, or main throws before submitting; zero reduce tasks
    // makes the job map-only.
    job.setNumMapTasks(Integer.parseInt(args[0]));
    job.setNumReduceTasks(0);
    JobClient.runJob(job);
  }
}
