/*
 * The executor contract: the root action plus one visit() step, which ExecuteOperation calls once
 * per polling round.
 */
package com.aliyun.odps.sqltask.operation;

import com.aliyun.odps.sqltask.operation.action.SqlAction;

public abstract class SqlActionExecutorBase
    extends SqlActionScanner<Void, SqlActionExecutorContext> {
  public abstract SqlAction getRoot();
  public abstract void visit();
}
