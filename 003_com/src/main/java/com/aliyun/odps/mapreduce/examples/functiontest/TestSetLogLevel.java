/*
 * Runs an empty job, with the log level from the single argument, or null otherwise.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;

public class TestSetLogLevel {

  public static void main(String[] args) throws Exception {
    JobConf job = new JobConf();
    job.setLogLevel(args.length == 1 ? args[0] : null);
    JobClient.runJob(job);
  }
}
