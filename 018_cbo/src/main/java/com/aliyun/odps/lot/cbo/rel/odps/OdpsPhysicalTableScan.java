/*
 * Represents a physical scan of a table, taking its trait set from the table's own distribution
 * and first collation. Its cost is the table's row count and byte size, with a surcharge when the
 * scan delivers a distribution or ordering. When shuffle removal is enabled, getTransitionInfo
 * reports how a requested hash or range distribution can be reached from the table's stored
 * layout. The signature combines the table name with partition and cluster digests, while
 * isIdentical compares qualified names and whether both scans deliver traits.
 */
package com.aliyun.odps.lot.cbo.rel.odps;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.rel.RelOptPartition;
import com.aliyun.odps.lot.cbo.trait.AlignUtil;
import com.aliyun.odps.lot.cbo.trait.OdpsRelCollations;
import com.aliyun.odps.lot.cbo.trait.OdpsRelDistributions;
import com.aliyun.odps.lot.cbo.trait.RelRangeDistribution;
import com.aliyun.odps.lot.cbo.trait.TraitTransitionInfo;
import com.aliyun.odps.lot.cbo.type.OdpsRelOptTable;
import com.aliyun.odps.lot.cbo.type.OdpsTable;
import com.aliyun.odps.optimizer.OptimizerConfig;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelCollationTraitDef;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelDistributionTraitDef;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.util.Pair;
import org.apache.calcite.util.Util;
import org.apache.calcite.util.mapping.Mapping;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OdpsPhysicalTableScan
    extends TableScan implements OdpsPRel, OdpsPhysicalIdentifier {

    private static final Log LOG = LogFactory.getLog(OdpsPhysicalTableScan.class);

    /**
     * Package-private; other code goes through create, which derives the traits from the table.
     */
    OdpsPhysicalTableScan(RelOptCluster cluster, RelTraitSet traitSet, RelOptTable table) {
        super(cluster, traitSet, table);
    }

    @Override
    public RelNode copy(RelTraitSet traitSet, List<RelNode> inputs) {
        return new OdpsPhysicalTableScan(getCluster(), traitSet, table);
    }

    public static OdpsPhysicalTableScan create(RelOptCluster cluster, RelOptTable relOptTable) {
        // The cast requires an OdpsRelOptTable. An empty collation is used when the table lists
        // none, and the convention is set along with the table's distribution.
        final OdpsRelOptTable table = (OdpsRelOptTable) relOptTable;
        RelCollation collation = OdpsRelCollations.EMPTY;
        if (!table.getCollationList().isEmpty()) {
            // FIXME 这里假设每个列只有一个Sort列, 可能存在问题
            collation = table.getCollationList().get(0);
        }
        RelTraitSet traitSet = cluster.traitSetOf(CONVENTION)
                .replace(table.getDistribution())
                .replace(collation);
        return new OdpsPhysicalTableScan(cluster, traitSet, relOptTable);
    }

    @Override
    public RelOptCost computeSelfCost(RelOptPlanner planner,
                                      RelMetadataQuery mq) {
        boolean isDeliveredTrait = isDeliveredTrait();
        OdpsRelOptTable odpsRelOptTable = (OdpsRelOptTable) table;
        // Row count comes straight from the table, not from metadata, and CPU is taken as zero for
        // a plain read.
        double dRows = odpsRelOptTable.getRowCount();
        double dCpu = 0;
        double dSize = mq.getAverageRowSize(this) * dRows; // TODO 投影是否影响Size
        RelOptCost relOptCost = planner.getCostFactory().makeCost(dRows, dCpu, dSize);
        // When the scan delivers a distribution or ordering, the base cost is replaced by
        // whichever isLe judges lower: a 10% increase or an extra 10 units of size.
        if (isDeliveredTrait) {
            RelOptCost cost1 = relOptCost.multiplyBy(1.1);
            RelOptCost cost2 = relOptCost.plus(planner.getCostFactory().makeCost(0, 0, 10));
            if (cost1.isLe(cost2)) {
                relOptCost = cost1;
            } else {
                relOptCost = cost2;
            }
        }
        return relOptCost;
    }

    @Override
    public int getSignature(boolean denoise) {
        // Items are combined with XOR, so their order does not matter. With denoise the partition
        // digest is left out, so scans of the same table over different partitions share a
        // signature; the cluster digest is added only when non-empty.
        OdpsRelOptTable tbl = (OdpsRelOptTable) this.table;
        ImmutableList.Builder<String> lb = ImmutableList.builder();
        lb.add(tbl.getName());
        if (!denoise) {
            lb.add(tbl.getPartitionsDigest(false));
        }
        String di = tbl.getDigestOfClusterWithoutPred();
        if (!di.isEmpty()) {
            lb.add(di);
        }

        List<String> items = lb.build();
        int hashCode = 0;
        for (int i = 0; i < items.size(); i++) {
            hashCode ^= items.get(i).hashCode();
        }
        return hashCode;
    }

    @Override
    public boolean isIdentical(RelNode rel) {
        if (rel instanceof OdpsPhysicalTableScan) {
            // The specific distribution and collation values are not compared, only whether each
            // scan delivers traits at all.
            boolean isIdentical = table.getQualifiedName().equals(rel.getTable().getQualifiedName())
                                && isDeliveredTrait() == ((OdpsPhysicalTableScan) rel).isDeliveredTrait();
            // TODO partition filter 也应该列入到isIdentical
            return isIdentical;
        }
        return false;
    }

    public boolean isDeliveredTrait() {
        // True when the distribution is anything but ANY or the collation has at least one field.
        // computeSelfCost and isIdentical both depend on it.
        return traitSet.getTrait(RelDistributionTraitDef.INSTANCE).getType() != RelDistribution.Type.ANY
            || traitSet.getTrait(RelCollationTraitDef.INSTANCE).getFieldCollations().size() > 0;
    }

    @Override
    public TraitTransitionInfo getTransitionInfo(RelTraitSet toTrait) {
        OptimizerConfig config = OdpsRelContext.getInstance(getCluster()).getConfig();
        // With shuffle removal disabled, no transition is offered at all.
        if (!config.isShuffleRemoveEnabled()) {
            return TraitTransitionInfo.NONE;
        }

        RelDistribution distribution = toTrait.getTrait(RelDistributionTraitDef.INSTANCE);
        if (distribution.getType() == RelDistribution.Type.HASH_DISTRIBUTED) {
            // Hash targets are checked against the configured maximum ratio, and range targets
            // also need range partial partitioning enabled. Any other distribution type gets NONE.
            int ratio = config.getHashPartialRepartitioningMaxRatio();
            if (AlignUtil.canHashPartialPartitioning(getTraitSet(), toTrait, ratio)) {
                return hashPartialPartitioning(toTrait);
            }
        } else if (distribution.getType() == RelDistribution.Type.RANGE_DISTRIBUTED &&
            config.enableRangePartialPartitioning() &&
            AlignUtil.canRangePartialPartitioning(getTraitSet(), toTrait)) {
            return rangePartialPartitioning(toTrait);
        }
        return TraitTransitionInfo.NONE;
    }

    @Override
    public Pair<RelNode, Mapping> refTransform(List<Mapping> inputMappings,
                                               List<RelNode> newInputs) {
        // A table scan has no inputs to remap, so this rewrite always throws for it.
        throw new UnsupportedOperationException();
    }

    private TraitTransitionInfo hashPartialPartitioning(RelTraitSet toTrait) {
        RelTraitSet fromTrait = getTraitSet();
        RelDistribution fromDistribution = fromTrait.getTrait(RelDistributionTraitDef.INSTANCE);
        int fromParallelism = OdpsRelDistributions.getParallelism(fromDistribution);
        int toParallelism = OdpsRelDistributions.getParallelism(
                toTrait.getTrait(RelDistributionTraitDef.INSTANCE));
        // Only a larger bucket count is handled: the table's hash keys are kept and the bucket
        // count becomes the target's, which must be a whole multiple. Example: 4 table buckets and
        // a target of 12 give a 12-bucket intermediate trait, while a target of 4 or fewer yields
        // NONE.
        if (toParallelism > fromParallelism) {
            assert toParallelism % fromParallelism == 0;
            RelDistribution newDistribution = OdpsRelDistributions.hashWithBucketNum(
                    fromDistribution, toParallelism);
            // UNDETERMINED mode, with the re-bucketed table trait as the only intermediate step
            // toward toTrait.
            return TraitTransitionInfo.create(
                    TraitTransitionInfo.TransitMode.UNDETERMINED,
                    ImmutableList.of(fromTrait.replace(newDistribution)),
                    toTrait);
        } else {
            return TraitTransitionInfo.NONE;
        }
    }

    private TraitTransitionInfo rangePartialPartitioning(RelTraitSet toTrait) {
        OdpsRelOptTable relOptTable = (OdpsRelOptTable)this.table;
        OdpsTable table = relOptTable.getTable();
        // A partitioned table qualifies only when its qualified partition list is non-null and
        // holds at most one partition. An unpartitioned table skips this check.
        if (table.isPartitioned()) {
            List<RelOptPartition> partitions = ((OdpsRelOptTable)getTable()).getQualifiedPartitions();
            if (partitions == null || partitions.size() > 1){
                return TraitTransitionInfo.NONE;
            }
        }

        RelTraitSet fromTrait = getTraitSet();
        // Both casts require the table's and the target's distributions to be
        // RelRangeDistribution.
        RelRangeDistribution fromDist =  (RelRangeDistribution)fromTrait.getTrait(RelDistributionTraitDef.INSTANCE);
        RelRangeDistribution toDist =  (RelRangeDistribution)toTrait.getTrait(RelDistributionTraitDef.INSTANCE);
        // Checks that the target's range keys form a prefix of the table's keys; table keys (a, b)
        // satisfy a target on (a). A key list that is not a prefix throws instead of returning
        // NONE.
        boolean isPrefix =
               Util.startsWith(fromDist.getKeys(),toDist.getKeys());
        if (!isPrefix){
            throw new RuntimeException("Failed to get range clustering transition info.");
        }

        // TRANSPARENT mode, with toTrait itself as the only step, so the table's existing range
        // layout is taken to satisfy the request.
        return TraitTransitionInfo.create(
                TraitTransitionInfo.TransitMode.TRANSPARENT,
                ImmutableList.of(toTrait),
                toTrait);
    }
}
