/*
 * Registers the same volume partition as input under two labels, out1 and out2, and treats a
 * failed job as the expected outcome.
 */
package com.aliyun.odps.mapreduce.examples.functiontest.volumetest;

import com.aliyun.odps.io.VolumeInfo;
import com.aliyun.odps.io.VolumeInputFormat;
import com.aliyun.odps.mapreduce.JobConf;

import java.util.Random;

/**
 * test input the same volume two times
 */
public class VolumeCase12 implements TestCase {
  @Override
  public Result run() {
      Result result = new Result();
      try {
          JobConf conf = new JobConf();
          conf.setInputSplitMode(JobConf.SplitMode.ALLOW_NO_INPUT);
          conf.setNumMapTasks(1);
          conf.setNumReduceTasks(0);
          Random r = new Random();
          int num = r.nextInt(100);
          VolumeInputFormat.addInput(new VolumeInfo(defaultVolume,
                      defaultPartition), "out1", conf);
          VolumeInputFormat.addInput(new VolumeInfo(defaultVolume,
              defaultPartition), "out2", conf);

          // On job failure, the pass flag that submitJob set to false is put back to true and the
          // recorded message is kept; a thrown exception fails the case with its class name and
          // message.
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
