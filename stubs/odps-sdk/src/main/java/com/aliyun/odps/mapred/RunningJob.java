/* Stand-in for the service SDK's handle of a submitted MapReduce job. */
package com.aliyun.odps.mapred;

import com.aliyun.odps.OdpsException;
import com.aliyun.odps.counter.Counters;

public interface RunningJob {

  String getInstanceID();

  boolean isComplete();

  boolean isSuccessful();

  void waitForCompletion();

  JobStatus getJobStatus();

  void killJob();

  Counters getCounters();

  String getDiagnostics();

  float mapProgress() throws OdpsException;

  float reduceProgress() throws OdpsException;
}
