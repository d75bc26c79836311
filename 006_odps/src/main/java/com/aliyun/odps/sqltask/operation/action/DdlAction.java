/*
 * Holds a list of DDL plans plus the project, user and task id they run under, and routes visitors
 * to the DdlAction overload.
 */
package com.aliyun.odps.sqltask.operation.action;

import com.aliyun.odps.sqltask.PotProtoHelper;
import com.aliyun.odps.sqltask.operation.SqlActionVisitor;

import java.util.List;

public class DdlAction extends SqlAction {
  private List<PotProtoHelper.DDLPlan> ddlPlans;


  private String taskId;
  private String user;
  private String project;

  public List<PotProtoHelper.DDLPlan> getDdlPlans() {
    return ddlPlans;
  }

  public void setDdlPlans(List<PotProtoHelper.DDLPlan> ddlPlans) {
    this.ddlPlans = ddlPlans;
  }

  public String getTaskId() {
    return taskId;
  }

  public String getUser() {
    return user;
  }

  public String getProject() {
    return project;
  }

  public DdlAction(List<PotProtoHelper.DDLPlan> ddlPlans,
                   String project,
                   String user,
                   String taskId,
                   int identifer) {
    // SqlAction stores this last argument as the plan id; getIdentifier returns a counter value
    // instead.
    super(identifer);
    this.ddlPlans = ddlPlans;
    this.project = project;
    this.user = user;
    this.taskId = taskId;
  }

  /**
   * Overridden so overload resolution picks the visitor method for this type rather than the base
   * one.
   */
  @Override
  public <R, P> R accept(SqlActionVisitor<R, P> visitor, P a) {
    return visitor.visit(this, a);
  }
}
