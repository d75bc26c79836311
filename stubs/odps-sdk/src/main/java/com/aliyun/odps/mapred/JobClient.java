/*
 * Stand-in for the service SDK's MapReduce JobClient. The service runs jobs on its own machines;
 * here a job runs locally over the warehouse stand-in (see LocalRunner).
 */
package com.aliyun.odps.mapred;

import com.aliyun.odps.OdpsException;
import com.aliyun.odps.mapred.conf.JobConf;

public class JobClient {

  /** Runs the job and returns when it has ended; a failed job throws. */
  public static RunningJob runJob(JobConf job) throws OdpsException {
    RunningJob rj = submitJob(job);
    rj.waitForCompletion();
    if (!rj.isSuccessful()) {
      throw new OdpsException("Job failed: " + rj.getDiagnostics());
    }
    return rj;
  }

  /** Starts the job and returns at once. */
  public static RunningJob submitJob(JobConf job) throws OdpsException {
    return LocalRunner.submit(job);
  }
}
