package com.aliyun.odps.mapreduce.examples.functiontest.volumetest;

import com.aliyun.odps.mapreduce.JobConf;

import java.util.concurrent.Callable;

/**
 * submits a job and reports its result
 */
class JobThread implements Callable<Result> {
  private Result res;
  private JobConf jobConf;

  public JobThread(Result res, JobConf jobConf) {
    this.res = res;
    this.jobConf = jobConf;
  }

  @Override
  public Result call() {
    try {
      // A RuntimeException from submission is recorded as a failure with its message, while any
      // checked exception becomes a failure prefixed with its class name.
      res.submitJob(jobConf);
    } catch (RuntimeException ex) {
      // runtime failures are counted as a failure
      res.setPass(false);
      res.setMessage(ex.getMessage());
    } catch (Exception ex) {
      res.setPass(false);
      res.setMessage(ex.getClass().getName() + ":" + ex.getMessage());
    }
    return res;
  }
}
