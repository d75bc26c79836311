/* Stand-in for the old MapReduce API's volume output setting: adds a volume partition, under a label, to a job's outputs. */
package com.aliyun.odps.io;

import com.aliyun.odps.mapreduce.JobConf;

public class VolumeOutputFormat {

  public static void addOutput(VolumeInfo volume, JobConf job) {
    addOutput(volume, VolumeInputFormat.DEFAULT_LABEL, job);
  }

  public static void addOutput(VolumeInfo volume, String label, JobConf job) {
    VolumeInputFormat.add("odps.mapred.output.volumes", volume, label, job);
  }
}
