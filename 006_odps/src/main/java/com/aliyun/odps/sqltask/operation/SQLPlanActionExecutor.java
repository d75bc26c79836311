/*
 * An executor for plan-only mode. Its single visit marks the root query successful and sets its
 * status to SUCCESS without running anything, so the polling loop ends after one round.
 */
package com.aliyun.odps.sqltask.operation;

import com.aliyun.odps.sqltask.contract.JobPlan;
import com.aliyun.odps.sqltask.contract.QueryResult;
import com.aliyun.odps.sqltask.operation.action.SqlAction;

public class SQLPlanActionExecutor extends SqlActionExecutorBase {
  private final boolean isFinalJob;
  private SqlActionPlan plan;

  public SQLPlanActionExecutor(SqlActionPlan root, boolean isFinalJob) {
    this.isFinalJob = isFinalJob;
    this.plan = root;
  }


  @Override
  public SqlAction getRoot() {
    return plan.root;
  }

  @Override
  public void visit() {
    plan.root.queryStatus =
        QueryResult.EQueryStatus.QUERY_SUCCESS;
    plan.root.setStatus(JobPlan.SqlActionStates.SUCCESS);
  }

}
