/*
 * Runs the resource-loading checks from ReadFileInOtherJars inside a map-only job. main sets up
 * one map task with no input and no reducers. The mapper's run ignores any records and only calls
 * testRead, so a wrong or unreadable resource stops the task with an IOException.
 */
package com.zallavel.job;

import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;

import java.io.IOException;

public class ReadFileInOtherJarsMR {

  public static class MapperClass extends Mapper<Text, LongWritable> {
    
    @Override
    public void run(MapContext<Text, LongWritable> context) throws IOException, InterruptedException {
      ReadFileInOtherJars.testRead();
    }
  }
  
  public static void main(String[] args) throws Exception {
    JobConf job = new JobConf();
    job.setMapperClass(MapperClass.class);
    // Without this the job has no input to split, and no map task would start.
    job.setAllowNoInput(true);//Allow running without input
    job.setNumMapTasks(1);
    job.setNumReduceTasks(0);//No reducer
    JobClient.runJob(job);
  }
}
