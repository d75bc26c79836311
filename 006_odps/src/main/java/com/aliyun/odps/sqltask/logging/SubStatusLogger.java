/*
 * Decorator that forwards each log item to the wrapped logger and, when a DIAG item with the
 * SubStatusLogger.Optimizer.Start key passes, sets sub-status 1230 on the current context's native
 * SQL task.
 */
package com.aliyun.odps.sqltask.logging;

import com.aliyun.odps.compiler.log.DecoratorLogger;
import com.aliyun.odps.compiler.log.LogItem;
import com.aliyun.odps.compiler.log.LogLevel;
import com.aliyun.odps.sqltask.contract.Context;
import com.aliyun.odps.sqltask.contract.ContextHelper;

public class SubStatusLogger extends DecoratorLogger {
  public SubStatusLogger(com.aliyun.odps.compiler.log.Logger logger) {
    super(logger);
  }

  @Override
  final public void log(LogItem item) {
    super.log(item);
    if (item.getLevel() != LogLevel.DIAG) {
      return;
    }
    if (!item.getMessageKey().equals("SubStatusLogger.Optimizer.Start")) {
      return;
    }
    ContextHelper.setSubStatusToNativeSqlTask(Context.getInstance(), 1230);
  }
}
