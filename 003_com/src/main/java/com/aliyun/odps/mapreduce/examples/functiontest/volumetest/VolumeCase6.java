/*
 * Adds the same test_volume partition as output twice under the default alias and then submits the
 * job, printing progress to stdout between steps.
 */
package com.aliyun.odps.mapreduce.examples.functiontest.volumetest;

import com.aliyun.odps.io.VolumeInfo;
import com.aliyun.odps.io.VolumeOutputFormat;
import com.aliyun.odps.mapreduce.JobConf;

public class VolumeCase6 implements TestCase {
  @Override
  public Result run() {
    Result result = new Result();
    try {
      System.out.println("Case Begin.");
      JobConf conf = new JobConf();
      conf.setInputSplitMode(JobConf.SplitMode.ALLOW_NO_INPUT);
      conf.setNumMapTasks(1);
      conf.setNumReduceTasks(0);
      VolumeOutputFormat.addOutput(
          new VolumeInfo("test_volume", "partition"), conf);
      System.out.println("Add 1 times Output");
      VolumeOutputFormat.addOutput(
          new VolumeInfo("test_volume", "partition"), conf);
      System.out.println("Add 2 times Output");
      // Passes when submitJob returns false. The catch below also sets pass true, so an exception
      // from either addOutput or the submission counts as a pass, with its message recorded.
      if (!result.submitJob(conf)) {
        result.setPass(true);
      }
    } catch (Exception e) {
      result.setPass(true);
      result.setMessage(e.getClass().getName() + ":" + e.getMessage());
    }
    return result;
  }
}
