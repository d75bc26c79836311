/*
 * Stand-in for the old MapReduce API's JobClient. The service runs jobs on its own machines; here
 * a job runs locally over the warehouse stand-in (see runner.LocalJobRunner).
 */
package com.aliyun.odps.mapreduce;

import java.io.IOException;

import com.aliyun.odps.mapreduce.runner.LocalJobRunner;
import com.aliyun.odps.mapreduce.runner.NetworkRunningJob;

public class JobClient {

  /** Runs the job and returns when it has ended; a failed job throws. */
  public static RunningJob runJob(JobConf job) throws IOException {
    RunningJob rj = submitJob(job);
    rj.waitForCompletion();
    if (!rj.isSuccessful()) {
      throw new IOException("Job failed: " + ((NetworkRunningJob) rj).getResult());
    }
    return rj;
  }

  /** Starts the job and returns at once. */
  public static RunningJob submitJob(JobConf job) throws IOException {
    return LocalJobRunner.submit(new JobConf(job));
  }
}
