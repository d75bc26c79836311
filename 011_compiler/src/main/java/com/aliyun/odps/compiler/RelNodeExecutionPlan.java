/*
 * Wraps a Calcite relational expression as an execution plan. explain prints the tree at
 * digest-attributes level and ignores both flags, verify has an empty body, and toByteArray
 * returns a zero-length array.
 */
package com.aliyun.odps.compiler;

import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.sql.SqlExplainLevel;

public class RelNodeExecutionPlan implements ExecutionPlan {
  final RelNode node;

  RelNodeExecutionPlan(RelNode node) {
    this.node = node;
  }

  @Override
  public String getName() {
    return "rel";
  }

  @Override
  public boolean isDdl() {
    return false;
  }

  @Override
  public String explain(boolean extended, boolean hideSensitive) {
    return RelOptUtil.toString(node, SqlExplainLevel.DIGEST_ATTRIBUTES);
  }

  @Override
  public void verify() {}

  @Override
  public byte[] toByteArray() {
    return new byte[0];
  }
}
