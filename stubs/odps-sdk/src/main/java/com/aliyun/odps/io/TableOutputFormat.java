/*
 * Stand-in for the old MapReduce API's table output setting: adds a table (partition) to a job's
 * outputs, under a label for named outputs; an output is overwritten unless overwrite is false.
 */
package com.aliyun.odps.io;

import com.aliyun.odps.mapreduce.JobConf;

public class TableOutputFormat {

  public static final String DEFAULT_LABEL = "__default__";

  public static void addOutput(TableInfo table, JobConf job) {
    addOutput(table, DEFAULT_LABEL, true, job);
  }

  public static void addOutput(TableInfo table, String label, JobConf job) {
    addOutput(table, label, true, job);
  }

  public static void addOutput(TableInfo table, String label, boolean overwrite, JobConf job) {
    String line = (table.getProjectName() == null ? "" : table.getProjectName() + ".")
        + table.getTableName() + "\t" + table.getPartSpec() + "\t" + label + "\t"
                  + overwrite;
    String old = job.get(JobConf.OUTPUT_TABLES);
    job.set(JobConf.OUTPUT_TABLES, old == null ? line : old + "\n" + line);
  }
}
