/*
 * Carries extended statistics as a DDL action without DDL plans, dispatching to the visitor
 * overload for its own type.
 */
package com.aliyun.odps.sqltask.operation.action;

import com.aliyun.odps.sqltask.operation.SqlActionVisitor;

import org.apache.hadoop.hive.metastore.api.ExtendedStats;

public class AnalyzePersistAction extends DdlAction {
  private ExtendedStats stats;

  public ExtendedStats getExtendedStats() {
    return stats;
  }

  public AnalyzePersistAction(String project,
                              String user,
                              String taskId,
                              ExtendedStats stats,
                              int identifier) {
    // Passes null as the plan list, so getDdlPlans returns null unless setDdlPlans is called
    // later.
    super(null, project, user, taskId, identifier);
    this.stats = stats;
  }

  @Override
  public <R, P> R accept(SqlActionVisitor<R, P> visitor, P a) {
    return visitor.visit(this, a);
  }
}
