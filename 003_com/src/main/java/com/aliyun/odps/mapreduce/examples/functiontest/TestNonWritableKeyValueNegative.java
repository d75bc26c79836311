/*
 * Configures and runs a job whose map output key and value classes are plain Java String and Long,
 * not the Writable types used by the other jobs here. The mapper ignores its input and writes the
 * single pair ("hello", 1). The reducer consumes nothing. One map task and one reduce task are
 * requested, and empty input is allowed.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;
import com.aliyun.odps.mapreduce.ReduceContext;
import com.aliyun.odps.mapreduce.Reducer;

import java.io.IOException;

public class TestNonWritableKeyValueNegative {

  public static class MapperClass extends Mapper<String, Long> {

    @Override
    public void run(MapContext<String, Long> context) throws IOException,
        InterruptedException {
      // Because run is overridden, the per-record map callback is never used, so exactly one pair
      // is written per map task.
      context.write("hello", 1L);
    }

  }

  public static class ReducerClass extends Reducer<String, Long> {

    @Override
    public void run(ReduceContext<String, Long> context) throws IOException,
        InterruptedException {}

  }

  public static void main(String[] args) throws Exception {
    JobConf conf = new JobConf();
    conf.setMapperClass(MapperClass.class);
    conf.setReducerClass(ReducerClass.class);
    conf.setAllowNoInput(true);
    conf.setNumMapTasks(1);
    conf.setNumReduceTasks(1);
    conf.setMapOutputKeyClass(String.class);
    conf.setMapOutputValueClass(Long.class);
    JobClient.runJob(conf);
  }
}
