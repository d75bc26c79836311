/*
 * Registers the same volume partition twice under the input label out in one map-only job, and
 * treats a failed job as the expected outcome.
 */
package com.aliyun.odps.mapreduce.examples.functiontest.volumetest;

import com.aliyun.odps.io.VolumeInfo;
import com.aliyun.odps.io.VolumeInputFormat;
import com.aliyun.odps.mapreduce.JobConf;

/**
 * test input the same path two times
 */
public class VolumeCase11 implements TestCase {
  @Override
  public Result run() {
      Result result = new Result();
      try {
          JobConf conf = new JobConf();
          conf.setInputSplitMode(JobConf.SplitMode.ALLOW_NO_INPUT);
          conf.setNumMapTasks(1);
          conf.setNumReduceTasks(0);
          VolumeInputFormat.addInput(new VolumeInfo(defaultVolume,
                      defaultPartition), "out", conf);
          VolumeInputFormat.addInput(new VolumeInfo(defaultVolume,
              defaultPartition), "out", conf);
          // The submitJob result is inverted: a failed job resets pass to true but keeps the job's
          // first result line as the message, and an exception still fails the case.
          if (!result.submitJob(conf)) {
              result.setPass(true);
          }
      } catch (Exception e) {
          result.setPass(false);
          result.setMessage(e.getClass().getName() + ":" + e.getMessage());
      }
      return result;
  }
}
