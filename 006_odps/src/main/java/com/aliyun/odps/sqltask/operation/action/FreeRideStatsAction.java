/*
 * Wraps one child action, registered through addChildren so walks over getChildren reach it;
 * visitors dispatch to this type's overload.
 */
package com.aliyun.odps.sqltask.operation.action;

import com.aliyun.odps.sqltask.operation.SqlActionVisitor;

public class FreeRideStatsAction extends SqlAction {
  public FreeRideStatsAction(int identifier, SqlAction childAction) {
    super(identifier);
    this.addChildren(childAction);
  }

  @Override
  public <R, P> R accept(SqlActionVisitor<R, P> visitor, P a) {
    return visitor.visit(this, a);
  }
}
