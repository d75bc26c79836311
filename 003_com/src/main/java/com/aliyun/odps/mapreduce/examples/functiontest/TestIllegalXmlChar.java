package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;

import java.io.IOException;

public class TestIllegalXmlChar {
  public static class MapClass extends Mapper<Text, LongWritable> {

    @Override
    public void run(MapContext<Text, LongWritable> context) throws IOException,
        InterruptedException {
      throw new IOException("\u0001"); // illegal xml character.
    }
  }

  public static void main(String[] args) throws Exception {
    JobConf conf = new JobConf();
    conf.setMapperClass(MapClass.class);
    conf.setAllowNoInput(true);
    conf.setMaxMapAttempts(0);
    conf.setNumMapTasks(1);
    conf.setNumReduceTasks(0);
    JobClient.runJob(conf);
  }
}
