package com.aliyun.odps.lot.cbo.cost;

import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.metadata.RelMetadataQuery;

/**
 * Gives the cost of one node, without its inputs.
 */
public interface CostModel {
  /**
   * mq gives access to row counts and other metadata the cost may use.
   */
  RelOptCost getCost(RelMetadataQuery mq, RelNode rel);
}
