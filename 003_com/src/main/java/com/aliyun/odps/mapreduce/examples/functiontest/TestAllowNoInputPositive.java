/*
 * Runs two jobs that have no input and checks the job counters after each one. The first job
 * allows no input through setInputSplitMode(ALLOW_NO_INPUT) and the second through
 * setAllowNoInput(true). Each job must report exactly one launched map and no launched reduce, or
 * an IOException ends main.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.mapreduce.Counter;
import com.aliyun.odps.mapreduce.Counters;
import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;

import java.io.IOException;

/**
 * 期望结果：稳定结果
 **/	
public class TestAllowNoInputPositive {
  public static class Mapper1 extends Mapper {
    /**
     * Overriding run means the map task reads nothing and only prints a line.
     */
    public void run(MapContext context) throws IOException, InterruptedException {
      System.err.println("Mapper1 running");
    }
  }

  public static void main(String[] args) throws IOException {   
    JobConf conf = new JobConf();
    conf.setMapperClass(Mapper1.class);
    conf.setInputSplitMode(JobConf.SplitMode.ALLOW_NO_INPUT);
    Counters counters = JobClient.runJob(conf).getCounters();
    verifyCounters(counters);
    
    // A fresh JobConf means the second job relies only on setAllowNoInput, without the split mode
    // set for the first job.
    conf = new JobConf();
    conf.setMapperClass(Mapper1.class);
    conf.setAllowNoInput(true);
    counters = JobClient.runJob(conf).getCounters();
    verifyCounters(counters);
  }
  
  private static void verifyCounters(Counters counters) throws IOException {
    // Counters are looked up by group and name; neither job sets a reducer class, and the launched
    // reduce count must be zero.
    Counter mapNum = counters.findCounter("com.alibaba.alsario.wrapper.counter.JobCounter", "TOTAL_LAUNCHED_MAPS");
    Counter reduceNum = counters.findCounter("com.alibaba.alsario.wrapper.counter.JobCounter", "TOTAL_LAUNCHED_REDUCES");
    if(mapNum.getValue() != 1) { throw new IOException("map num is not equal to 1"); };
    if(reduceNum.getValue() != 0) { throw new IOException("reduce num is not equal to 0"); };    
  }
}
