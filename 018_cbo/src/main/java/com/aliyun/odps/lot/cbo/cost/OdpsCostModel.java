package com.aliyun.odps.lot.cbo.cost;

import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.metadata.RelMetadataQuery;

/**
 * The cost each node computes for itself with its cluster's planner.
 */
public class OdpsCostModel implements CostModel {
  public static final OdpsCostModel INSTANCE = new OdpsCostModel();

  @Override
  public RelOptCost getCost(RelMetadataQuery mq, RelNode rel) {
    // Each node class decides its own cost; the planner passed is the one of the node's cluster.
    return rel.computeSelfCost(rel.getCluster().getPlanner(), mq);
  }
}
