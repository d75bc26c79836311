/* Stand-in for the old MapReduce API's volume input setting: adds a volume partition, under a label, to a job's inputs. */
package com.aliyun.odps.io;

import com.aliyun.odps.mapreduce.JobConf;

public class VolumeInputFormat {

  public static final String DEFAULT_LABEL = "__default__";

  public static void addInput(VolumeInfo volume, JobConf job) {
    addInput(volume, DEFAULT_LABEL, job);
  }

  public static void addInput(VolumeInfo volume, String label, JobConf job) {
    add("odps.mapred.input.volumes", volume, label, job);
  }

  static void add(String key, VolumeInfo volume, String label, JobConf job) {
    String line = volume.getVolumeName() + "\t" + volume.getPartSpec() + "\t" + label;
    String old = job.get(key);
    job.set(key, old == null ? line : old + "\n" + line);
  }
}
