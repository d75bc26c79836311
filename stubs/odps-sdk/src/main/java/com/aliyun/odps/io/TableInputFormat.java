/* Stand-in for the old MapReduce API's table input setting: adds a table (partition, columns) to a job's inputs. */
package com.aliyun.odps.io;

import com.aliyun.odps.mapreduce.JobConf;

public class TableInputFormat {

  public static void addInput(TableInfo table, JobConf job) {
    addInput(table, null, job);
  }

  public static void addInput(TableInfo table, String[] cols, JobConf job) {
    String line = table.getTableName() + "\t" + table.getPartSpec() + "\t"
                  + (cols == null ? "" : String.join(",", cols));
    String old = job.get(JobConf.INPUT_TABLES);
    job.set(JobConf.INPUT_TABLES, old == null ? line : old + "\n" + line);
  }
}
