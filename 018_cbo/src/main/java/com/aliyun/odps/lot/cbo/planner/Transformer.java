/*
 * Rewrites a plan and returns the root of the rewritten plan.
 */
package com.aliyun.odps.lot.cbo.planner;

import org.apache.calcite.rel.RelNode;

public interface Transformer {

  public RelNode transform(RelNode root);
}
