/*
 * Contract for a whole-plan transformation that takes a plan root and returns the resulting root.
 */
package com.aliyun.odps.lot.cbo.planner;

import org.apache.calcite.rel.RelNode;

public interface Rewriter {
  public RelNode rewrite(RelNode root);
}
