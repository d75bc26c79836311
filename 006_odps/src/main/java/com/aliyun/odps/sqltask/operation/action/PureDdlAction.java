/*
 * Bundles a DDL task protobuf with the request it came from, both fixed at construction, and
 * dispatches to the visitor overload for this type.
 */
package com.aliyun.odps.sqltask.operation.action;

import com.aliyun.odps.sqltask.contract.SqlTaskRequest;
import com.aliyun.odps.sqltask.operation.SqlActionVisitor;

public class PureDdlAction extends SqlAction {
  public final alsario.odps.ddltask.Ddltask.DDLTaskPB ddlTask;
  public final SqlTaskRequest sqlTaskRequest;

  public PureDdlAction(alsario.odps.ddltask.Ddltask.DDLTaskPB ddlTask,
                       SqlTaskRequest sqlTaskRequest,
                       int planId) {
    // The planId argument becomes the action's plan id.
    super(planId);
    this.ddlTask = ddlTask;
    this.sqlTaskRequest = sqlTaskRequest;
  }

  @Override
  public <R, P> R accept(SqlActionVisitor<R, P> visitor, P a) {
    return visitor.visit(this, a);
  }
}
