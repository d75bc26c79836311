/*
 * Carries a select description as a plan action and routes visitors to the SelectAction overload;
 * selectDesc is public and may be reassigned after construction.
 */
package com.aliyun.odps.sqltask.operation.action;

import com.aliyun.odps.sqltask.operation.JobPlanOperation;
import com.aliyun.odps.sqltask.operation.SqlActionVisitor;

public class SelectAction extends SqlAction {
  public JobPlanOperation.SelectDesc selectDesc;

  public SelectAction(JobPlanOperation.SelectDesc selectDesc, int identifier) {
    super(identifier);
    this.selectDesc = selectDesc;
  }

  @Override
  public <R, P> R accept(SqlActionVisitor<R, P> visitor, P a) {
    return visitor.visit(this, a);
  }
}
