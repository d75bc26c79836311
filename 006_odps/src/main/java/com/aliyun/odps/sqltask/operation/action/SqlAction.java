/*
 * Base node of a tree of plan actions with a plan id, a sequence identifier, a state starting at
 * ACTION_INIT and status fields; subclasses override accept for double dispatch.
 */
package com.aliyun.odps.sqltask.operation.action;

import com.aliyun.odps.sqltask.contract.JobPlan;
import com.aliyun.odps.sqltask.contract.QueryResult;
import com.aliyun.odps.sqltask.contract.TaskStatus;
import com.aliyun.odps.sqltask.operation.SqlActionVisitor;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class SqlAction {
  @SerializedName("PlanId")
  private int planId;
  private int identifier;
  private JobPlan.SqlActionStates status;
  /**
   * Transient, so Gson omits the tree links; created on the first addChildren call.
   */
  private transient List<SqlAction> children;
  private static int COUNTER = 0;
  public QueryResult.EQueryStatus queryStatus;
  public TaskStatus taskStatus;

  public String result;

  public void setPlanId(int id) {
    this.planId = id;
  }
  public int getPlanId() {
    return planId;
  }
  public int getIdentifier() {
    return identifier;
  }
  public SqlAction(int id) {
    planId = id;
    // Shared static counter: the first action built gets identifier 0, the next 1, whatever id
    // argument is passed.
    identifier = COUNTER++;
    status = JobPlan.SqlActionStates.ACTION_INIT;
  }

  public JobPlan.SqlActionStates getStatus() {
    return this.status;
  }

  public void setStatus(JobPlan.SqlActionStates newStatus) {
    this.status = newStatus;
  }

  public void addChildren(SqlAction action) {
    if(children == null) {
      children = new ArrayList<SqlAction>();
    }
    children.add(action);
  }

  public List<SqlAction> getChildren() {
    if(children == null) {
      // With no children a new empty list is returned, so adding to it attaches nothing; otherwise
      // the live list is returned.
      return new ArrayList<SqlAction>();
    } else {
      return children;
    }
  }


  public <R, P> R accept(SqlActionVisitor<R, P> visitor, P a) {
    return visitor.visit(this, a);
  }
}
