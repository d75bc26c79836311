/* Stand-in for the service SDK's job input helper: adds a table (partition, columns) to a job's inputs. */
package com.aliyun.odps.mapred.utils;

import com.aliyun.odps.data.TableInfo;
import com.aliyun.odps.data.VolumeInfo;
import com.aliyun.odps.mapred.conf.JobConf;

public class InputUtils {

  /** Volume inputs, one per line: [project.]volume TAB partition TAB label. */
  public static final String INPUT_VOLUMES = "odps.mapred.input.volumes";

  public static void addVolume(VolumeInfo volume, JobConf job) {
    add(INPUT_VOLUMES, volume, job);
  }

  static void add(String key, VolumeInfo volume, JobConf job) {
    String line = (volume.getProjectName() == null ? "" : volume.getProjectName() + ".")
                  + volume.getVolumeName() + "\t" + volume.getPartSpec() + "\t"
                  + volume.getLabel();
    String old = job.get(key);
    job.set(key, old == null ? line : old + "\n" + line);
  }

  public static void addTable(TableInfo table, JobConf job) {
    String line = (table.getProjectName() == null ? "" : table.getProjectName() + ".")
                  + table.getTableName() + "\t" + table.getPartPath().replace('/', ',')
                  + "\t" + (table.getCols() == null ? "" : String.join(",", table.getCols()))
                  + "\t" + (table.getLabel() == null ? "" : table.getLabel());
    String old = job.get(JobConf.INPUT_TABLES);
    job.set(JobConf.INPUT_TABLES, old == null ? line : old + "\n" + line);
  }
}
