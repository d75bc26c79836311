/* Stand-in for the old MapReduce API's handle of a submitted job: state, progress and counters. */
package com.aliyun.odps.mapreduce;

import java.io.IOException;

public interface RunningJob {

  String getInstanceID();

  String getTrackingURL();

  boolean isComplete() throws IOException;

  boolean isSuccessful() throws IOException;

  void waitForCompletion() throws IOException;

  void killJob() throws IOException;

  float mapProgress() throws IOException;

  float reduceProgress() throws IOException;

  Counters getCounters() throws IOException;
}
