/*
 * Stores and reads per-task failover text in the FAILOVERV2 column of the task row keyed by
 * project, instance id and task name. Before writing, the text is compressed with CompressHelper
 * and Base64-encoded. readCell reverses both steps, so the two paths must stay in step.
 */
package com.aliyun.odps.sqltask.project;

import com.aliyun.odps.sqltask.CompressHelper;
import com.aliyun.odps.sqltask.MetaNotFoundException;
import com.aliyun.odps.sqltask.OdpsSqlTaskException;

import java.util.Base64;

public class TaskMetaManager {

  public static final String COLUMN_FAILOVER = "FAILOVERV2";

  public static String readFailOverInfo(String projectName, String instanceId, String taskName) {
    return readCell(projectName, instanceId, taskName, COLUMN_FAILOVER);
  }

  /**
   * Returns null when the row is missing. Runtime exceptions pass through unchanged, and checked
   * ones are wrapped in RuntimeException.
   */
  private static String readCell(String projectName,String instanceId,
                                 String taskName, String cellName) {

    MetaUtil.PrimaryKey metaIndex = MetaUtil.getPrimaryKey(projectName, MetaUtil.MetaType.TASK,
        instanceId, taskName, false);
    try {
      MetaSystem metaSystem = MetaSystem.getInstance();
      String failoverInfo = metaSystem.readCell(metaIndex, cellName, "");
      byte[] decode = Base64.getDecoder().decode(failoverInfo);
      byte[] decompress = CompressHelper.decompress(decode);
      // This and getBytes in storeFailOverInfo both use the platform default charset, so the text
      // round-trips only when both sides share it.
      return new String(decompress);
    } catch (MetaNotFoundException e) {
      return null;
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static void storeFailOverInfo(
      String projectName,String instanceId, String taskName, String failoverInfo) {
    byte[] compress = CompressHelper.compress(
        failoverInfo.getBytes());
    String failOverInfo = Base64.getEncoder().encodeToString(compress);
    // The encoded length is doubled before it is compared with 4 MiB, so the limit is 2,097,152
    // Base64 characters. A length of 2,097,153 gives 4,194,306 > 4,194,304 and is rejected before
    // anything is written.
    if(failOverInfo.length() * 2 > 1024 * 1024 * 4){
      throw new OdpsSqlTaskException("Task Failover Info is too big, store failed!");
    }
    writeCell(projectName, instanceId, taskName, COLUMN_FAILOVER, failOverInfo);
  }

  private static void writeCell(String projectName, String instanceId,
                                String taskName, String cellName, String failOverInfo) {
    MetaUtil.PrimaryKey primaryKey =
        MetaUtil.getPrimaryKey(projectName, MetaUtil.MetaType.TASK, instanceId,
            taskName, false);
    MetaSystem metaSystem = MetaSystem.getInstance();
    metaSystem.writeCell(primaryKey, cellName, failOverInfo, "");
  }

  /**
   * Deletes the whole task row, not only the failover column.
   */
  private static void deleteRow(String projectName, String instanceId, String taskName) {
    MetaUtil.PrimaryKey primaryKey =
        MetaUtil.getPrimaryKey(projectName, MetaUtil.MetaType.TASK, instanceId,
            taskName, false);
    MetaSystem metaSystem = MetaSystem.getInstance();
    metaSystem.deleteRow(primaryKey, "");
  }
}
