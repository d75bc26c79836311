/*
 * Creates an AnalyzePersistAction for one plan from the project, user, task id and extended stats.
 * It attaches the given action as the new action's only child and returns the new action, which is
 * the parent in the tree.
 */
package com.aliyun.odps.sqltask.operation;

import com.aliyun.odps.sqltask.operation.action.AnalyzePersistAction;
import com.aliyun.odps.sqltask.operation.action.SqlAction;

import org.apache.hadoop.hive.metastore.api.ExtendedStats;

public class SqlActionFactory {
  public static AnalyzePersistAction createAnalyzePersistAction(
      int planId, String project, String user, String taskId, ExtendedStats stats,
      SqlAction child) {
    AnalyzePersistAction action =
        new AnalyzePersistAction(project, user, taskId, stats, planId);
    action.addChildren(child);
    return action;
  }
}
