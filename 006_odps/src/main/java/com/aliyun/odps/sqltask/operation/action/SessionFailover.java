/*
 * Failover strategy that persists nothing: persistFailoverInfo ignores all its arguments, so no
 * recovery record is written when this implementation is used.
 */
package com.aliyun.odps.sqltask.operation.action;

import com.aliyun.odps.sqltask.logging.Logger;
import com.aliyun.odps.sqltask.operation.SqlActionExecutorContext;

public class SessionFailover implements SqlFailover{

  @Override
  public void persistFailoverInfo(
      SqlAction root,
      SqlActionExecutorContext sqlActionExecutorContext,
      boolean isFinalJob,
      Logger logger) {
    // do nothing
  }
}
