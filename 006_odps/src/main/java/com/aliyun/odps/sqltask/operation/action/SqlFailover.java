/*
 * Strategy for saving recovery state for an action tree, told whether the current job is the last
 * one.
 */
package com.aliyun.odps.sqltask.operation.action;

import com.aliyun.odps.sqltask.logging.Logger;
import com.aliyun.odps.sqltask.operation.SqlActionExecutorContext;

public interface SqlFailover {
  public void persistFailoverInfo(
      SqlAction action,
      SqlActionExecutorContext sqlActionExecutorContext,
      boolean isFinalJob,
      Logger logger);
}
