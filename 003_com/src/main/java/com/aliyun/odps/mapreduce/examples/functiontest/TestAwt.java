/*
 * Submits a map-only job with no input and one map task whose mapper builds a 100x100 RGB
 * BufferedImage and prints its class. It shows whether java.awt image classes can be loaded inside
 * a task.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;

import java.awt.image.BufferedImage;
import java.io.IOException;

public class TestAwt {

  public static class MapperClass extends Mapper {

    /**
     * Overriding run replaces the record loop, so no map calls are made and no input is read.
     */
    public void run(MapContext mapperContext) throws IOException, InterruptedException {
      BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
      System.out.println(img.getClass());
    }
  }

  public static void main(String[] args) throws IOException {
    JobConf conf = new JobConf();
    conf.setMapperClass(MapperClass.class);
    conf.setAllowNoInput(true);
    conf.setNumMapTasks(1);
    conf.setNumReduceTasks(0);
    JobClient.runJob(conf);
  }

}
