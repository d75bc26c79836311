/*
 * Supplies Calcite's non-cumulative cost metadata by passing each request to one cost model; the
 * reflective provider sends every NON_CUMULATIVE_COST lookup to the single handler method below.
 */
package com.aliyun.odps.lot.cbo.rel.metadata;

import com.aliyun.odps.lot.cbo.cost.CostModel;
import com.aliyun.odps.lot.cbo.cost.OdpsCostModel;

import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.metadata.BuiltInMetadata;
import org.apache.calcite.rel.metadata.MetadataDef;
import org.apache.calcite.rel.metadata.MetadataHandler;
import org.apache.calcite.rel.metadata.ReflectiveRelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.util.BuiltInMethod;

public class OdpsRelMdNonCumulativeCost implements MetadataHandler<BuiltInMetadata.NonCumulativeCost> {
  public static final RelMetadataProvider SOURCE =
      ReflectiveRelMetadataProvider.reflectiveSource(
          BuiltInMethod.NON_CUMULATIVE_COST.method,
          new OdpsRelMdNonCumulativeCost());

  /**
   * Because the only handler overload takes a plain RelNode, every node kind is priced by this one
   * shared model, whatever its class.
   */
  private CostModel model = OdpsCostModel.INSTANCE;

  @Override
  public MetadataDef<BuiltInMetadata.NonCumulativeCost> getDef() {
    return BuiltInMetadata.NonCumulativeCost.DEF;
  }

  /**
   * The model receives the metadata query as well, so it can draw on row counts and other metadata
   * while pricing the node.
   */
  public RelOptCost getNonCumulativeCost(RelNode rel, RelMetadataQuery mq) {
    return this.model.getCost(mq, rel);
  }
}
