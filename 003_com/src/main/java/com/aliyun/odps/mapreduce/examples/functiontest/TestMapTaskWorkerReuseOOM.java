/*
 * A job of 10,000 map tasks with no input and a 1024 MB sort buffer. Its mapper's constructor
 * looks up a class by name and rethrows the ClassNotFoundException as a RuntimeException when that
 * class is absent. Each mapper instance therefore fails while it is being built, and map is never
 * reached.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.Record;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;

import java.io.IOException;

public class TestMapTaskWorkerReuseOOM {

  /**
   * 构造时加载一个不存在的类，使任务失败
   */
  public static class ExistsMapper extends Mapper<Text, Text> {

    public ExistsMapper() {
      try {
        Class.forName("com.aliyun.odps.mapreduce.NotExistsMapper");
      } catch (ClassNotFoundException e) {
        throw new RuntimeException(e);
      }
    }

    public void map(LongWritable recordNum, Record record, MapContext<Text, Text> context) {
      // do nothing
    }
  }

  public static void main(String[] args) throws IOException {
    JobConf job = new JobConf();

    job.setMapperClass(ExistsMapper.class);
    job.setSortMB(1024);
    job.setAllowNoInput(true);

    job.setNumMapTasks(10000);

    JobClient.runJob(job);
  }
}
