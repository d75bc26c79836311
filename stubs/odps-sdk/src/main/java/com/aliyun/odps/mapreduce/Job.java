/* Stand-in for the old MapReduce API's Job: a JobConf that submits itself and waits through JobClient. */
package com.aliyun.odps.mapreduce;

import java.io.IOException;

public class Job extends JobConf {

  private RunningJob rj;

  public Job() {
  }

  public Job(JobConf conf) {
    super(conf);
  }

  public void submit() throws IOException {
    rj = JobClient.submitJob(this);
  }

  public boolean waitForCompletion(boolean verbose)
      throws IOException, InterruptedException, ClassNotFoundException {
    if (rj == null) {
      submit();
    }
    rj.waitForCompletion();
    if (verbose) {
      System.out.println(rj.getCounters());
    }
    return rj.isSuccessful();
  }

  public boolean isComplete() throws IOException {
    return rj != null && rj.isComplete();
  }

  public boolean isSuccessful() throws IOException {
    return rj != null && rj.isSuccessful();
  }

  public void killJob() throws IOException {
    if (rj != null) {
      rj.killJob();
    }
  }

  public Counters getCounters() throws IOException {
    return rj == null ? null : rj.getCounters();
  }

  public String getInstanceID() {
    return rj == null ? null : rj.getInstanceID();
  }
}
