/* Stand-in for the old MapReduce API's table input setting: adds a table (partition, columns) to a job's inputs. */
package com.aliyun.odps.io;

import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.Mapper;

public class TableInputFormat {

  public static void addInput(TableInfo table, JobConf job) {
    addInput(table, (String[]) null, job);
  }

  public static void addInput(TableInfo table, Class<? extends Mapper> mapper, JobConf job) {
    addInput(table, null, mapper.getName(), job);
  }

  /** The input's records go to the mapper class of the given binary name instead of the job's. */
  public static void addInput(TableInfo table, String mapperClassName, JobConf job) {
    addInput(table, null, mapperClassName, job);
  }

  public static void addInput(TableInfo table, String[] cols, JobConf job) {
    addInput(table, cols, "", job);
  }

  private static void addInput(TableInfo table, String[] cols, String mapper, JobConf job) {
    String line = (table.getProjectName() == null ? "" : table.getProjectName() + ".")
        + table.getTableName() + "\t" + table.getPartSpec() + "\t"
                  + (cols == null ? "" : String.join(",", cols)) + "\t" + mapper;
    String old = job.get(JobConf.INPUT_TABLES);
    job.set(JobConf.INPUT_TABLES, old == null ? line : old + "\n" + line);
  }
}
