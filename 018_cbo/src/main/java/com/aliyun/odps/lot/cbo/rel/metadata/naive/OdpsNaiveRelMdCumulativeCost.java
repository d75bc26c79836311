/*
 * Supplies cumulative-cost metadata to Calcite through a reflective provider. A node's cost is its
 * own non-cumulative cost plus the cumulative cost of each input, which the metadata query
 * resolves recursively down the tree.
 */
package com.aliyun.odps.lot.cbo.rel.metadata.naive;

import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.metadata.BuiltInMetadata;
import org.apache.calcite.rel.metadata.MetadataDef;
import org.apache.calcite.rel.metadata.MetadataHandler;
import org.apache.calcite.rel.metadata.ReflectiveRelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.util.BuiltInMethod;

/**
 * CumulativeCost naive implementation: the node's own cost plus its inputs' cumulative costs.
 */
public class OdpsNaiveRelMdCumulativeCost
    implements MetadataHandler<BuiltInMetadata.CumulativeCost> {

  /**
   * Registers this handler for the CUMULATIVE_COST method only.
   */
  public static final RelMetadataProvider SOURCE =
      ReflectiveRelMetadataProvider.reflectiveSource(BuiltInMethod.CUMULATIVE_COST.method,
          new OdpsNaiveRelMdCumulativeCost());

  protected OdpsNaiveRelMdCumulativeCost() {
  }

  public MetadataDef<BuiltInMetadata.CumulativeCost> getDef() {
    return BuiltInMetadata.CumulativeCost.DEF;
  }

  /**
   * Example: a node costing 10 whose inputs have cumulative costs 5 and 7 yields 22. A leaf with
   * no inputs returns just its own cost, and a subtree reached from two parents is counted once
   * under each.
   */
  public RelOptCost getCumulativeCost(RelNode rel, RelMetadataQuery mq) {
    RelOptCost cost = mq.getNonCumulativeCost(rel);
    for (RelNode input : rel.getInputs()) {
      cost = cost.plus(mq.getCumulativeCost(input));
    }
    return cost;
  }
}
