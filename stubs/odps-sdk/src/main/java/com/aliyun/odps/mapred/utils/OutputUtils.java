/*
 * Stand-in for the service SDK's job output helper: adds a table (partition) to a job's outputs,
 * under its label for named outputs; outputs are overwritten unless the job setting
 * odps.mapred.output.overwrite is false.
 */
package com.aliyun.odps.mapred.utils;

import com.aliyun.odps.data.TableInfo;
import com.aliyun.odps.data.VolumeInfo;
import com.aliyun.odps.mapred.conf.JobConf;

public class OutputUtils {

  public static final String DEFAULT_LABEL = "__default__";

  /** Volume outputs, one per line: [project.]volume TAB partition TAB label. */
  public static final String OUTPUT_VOLUMES = "odps.mapred.output.volumes";

  public static void addVolume(VolumeInfo volume, JobConf job) {
    InputUtils.add(OUTPUT_VOLUMES, volume, job);
  }

  public static void addTable(TableInfo table, JobConf job) {
    String line = (table.getProjectName() == null ? "" : table.getProjectName() + ".")
                  + table.getTableName() + "\t" + table.getPartPath().replace('/', ',') + "\t"
                  + (table.getLabel() == null ? DEFAULT_LABEL : table.getLabel()) + "\t"
                  + job.getBoolean("odps.mapred.output.overwrite", true);
    String old = job.get(JobConf.OUTPUT_TABLES);
    job.set(JobConf.OUTPUT_TABLES, old == null ? line : old + "\n" + line);
  }
}
