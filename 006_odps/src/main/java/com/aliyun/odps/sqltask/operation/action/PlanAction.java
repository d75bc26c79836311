/*
 * Carries a JSON plan configuration for the visitor; the field is transient, so Gson and Java
 * serialization of the action leave it out.
 */
package com.aliyun.odps.sqltask.operation.action;

import com.aliyun.odps.sqltask.operation.SqlActionVisitor;
import com.google.gson.JsonObject;

public class PlanAction extends SqlAction {

  public transient JsonObject planConf;

  public PlanAction(int identifier, JsonObject planConf) {
    super(identifier);
    this.planConf = planConf;
  }

  @Override
  public <R, P> R accept(SqlActionVisitor<R, P> visitor, P a) {
    return visitor.visit(this, a);
  }
}
