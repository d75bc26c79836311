/*
 * Submits a one-map job with no mapper class that reads the test_volume "partition" partition. The
 * submitJob return value is ignored, so within this method only an exception marks the Result
 * failed.
 */
package com.aliyun.odps.mapreduce.examples.functiontest.volumetest;

import com.aliyun.odps.io.VolumeInfo;
import com.aliyun.odps.io.VolumeInputFormat;
import com.aliyun.odps.mapreduce.JobConf;

public class VolumeCase5 implements TestCase {
  @Override
  public Result run() {
    Result result = new Result();
    try {
      JobConf conf = new JobConf();
      conf.setInputSplitMode(JobConf.SplitMode.ALLOW_NO_INPUT);
      conf.setNumMapTasks(1);
      conf.setNumReduceTasks(0);
      VolumeInputFormat.addInput(
          new VolumeInfo("test_volume", "partition"), conf);
      result.submitJob(conf);
    } catch (Exception e) {
      result.setPass(false);
      result.setMessage(e.getClass().getName() + ":" + e.getMessage());
    }
    return result;
  }
}
