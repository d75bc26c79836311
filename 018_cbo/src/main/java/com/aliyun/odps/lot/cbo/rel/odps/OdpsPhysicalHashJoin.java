/*
 * Builds and costs a physical multi-way hash join in which one input, the prime, is streamed while
 * every other input is cached. CPU scales with the prime's row count times the number of other
 * inputs. Cache size adds each other input's bytes, divided across parallel tasks unless that
 * input is broadcast, and the cache beyond CACHE_SIZE_LIMIT is charged as IO. Broadcast inputs are
 * charged as network, once per task. With shuffle removal enabled, create derives the traits from
 * the prime input and the join keys. The prime index takes part in identity and signature, and
 * refTransform rewrites keys, join items and row type under one combined mapping.
 */
package com.aliyun.odps.lot.cbo.rel.odps;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.cost.OdpsRelOptCostImpl;
import com.aliyun.odps.lot.cbo.rel.core.HashJoin;
import com.aliyun.odps.lot.cbo.trait.RelTraitSetUtil;
import com.aliyun.odps.lot.cbo.utils.OdpsRexUtil;
import com.aliyun.odps.optimizer.OptimizerConfig;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptCostFactory;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelDistributionTraitDef;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexPermuteInputsShuttle;
import org.apache.calcite.rex.RexVisitor;
import org.apache.calcite.util.Pair;
import org.apache.calcite.util.mapping.Mapping;
import org.apache.calcite.util.mapping.Mappings;

public class OdpsPhysicalHashJoin extends HashJoin implements OdpsPRel {

    /**
     * An estimated cache size above this limit is charged as IO for the excess bytes.
     */
    private static final double CACHE_SIZE_LIMIT = 536870912;

    public OdpsPhysicalHashJoin(RelOptCluster cluster, RelTraitSet traitSet,
        List<RexNode> leftMostParentHashKeys, List<OdpsJoinItem> joinItems, int theBigOne,
        List<RelNode> inputs, RelDataType rowType) {
        super(cluster, RelTraitSetUtil.convertDelivered(traitSet),
            leftMostParentHashKeys, joinItems,
            theBigOne, inputs, rowType);
    }

    @Override
    protected boolean retainPrimeCollation() {
        // collation of the prime child is not retained
        return false;
    }

    public static OdpsPhysicalHashJoin create(
        List<RexNode> leftMostParentHashKeys,
        List<OdpsJoinItem> joinItems,
        int prime,
        List<RelNode> inputs,
        RelDataType rowType) {
        // At least one input is required, since the cluster is taken from the first input.
        assert inputs.size() > 0;
        RelOptCluster cluster = inputs.get(0).getCluster();
        OptimizerConfig optimizerConfig = OdpsRelContext.getInstance(cluster).getConfig();

        RelTraitSet traitSet;
        if (optimizerConfig.isShuffleRemoveEnabled()) {
            traitSet = OdpsRelOptUtils.getDeliveredTrait(prime,
                leftMostParentHashKeys, joinItems, inputs, false);
        } else {
            // Without shuffle removal, the cluster's default traits are used, and the convention
            // is replaced just below in both cases.
            traitSet = cluster.traitSet();
        }
        traitSet = traitSet.replace(CONVENTION);

        return new OdpsPhysicalHashJoin(cluster,
            traitSet,
            leftMostParentHashKeys,
            joinItems,
            prime, inputs, rowType);
    }

    @Override
    public RelNode copy(RelTraitSet traitSet, List<RelNode> inputs) {
        // This copy passes the given trait set straight to the constructor. The four-argument copy
        // further down goes through create and recomputes the traits.
        return new OdpsPhysicalHashJoin(getCluster(), traitSet,
            leftMostParentJoinKeys, joinItems, getPrimeIdx(), inputs, rowType);
    }

    @Override
    public RelOptCost computeSelfCost(RelOptPlanner planner, RelMetadataQuery mq) {
        double dPrimaryRowCount = mq.getRowCount(getPrime());
        // For example, a prime input of 1,000,000 rows in a three-input join costs 1,000,000*2 =
        // 2,000,000 CPU.
        double dCpu = dPrimaryRowCount * 1 * (inputs.size() - 1);
        // The cache starts from the width of one prime row, not from the prime's total bytes.
        double dCacheSize = mq.getAverageRowSize(getPrime());
        int parallelism = OdpsRelOptUtils.guessParallelism(this);
        for (int i = 0; i < inputs.size(); i++) {
            if (i != getPrimeIdx()) {
                RelNode input = inputs.get(i);
                int shard = 1;
                final RelDistribution.Type type = input.getTraitSet()
                        .getTrait(RelDistributionTraitDef.INSTANCE).getType();
                // A non-broadcast input is split across the parallel tasks. For example, 8,000,000
                // rows of 50 bytes at a parallelism of 10 add 40,000,000 bytes per task, while a
                // broadcast input adds its full size.
                if (type != RelDistribution.Type.BROADCAST_DISTRIBUTED) {
                    shard = parallelism;
                }
                dCacheSize += mq.getAverageRowSize(input) * mq.getRowCount(input) / shard;
            }
        }
        double dIo = 0;
        if (dCacheSize > CACHE_SIZE_LIMIT) {
            // The bytes above the limit are multiplied by 2*2 to give the IO.
            dIo += (dCacheSize - CACHE_SIZE_LIMIT) * 2 * 2;
        }
        double dNetwork = 0;
        for (RelNode input : inputs) {
            // Every broadcast input counts here, the prime included, and the total is multiplied
            // by parallelism so that each task receives its own copy.
            if (OdpsRelOptUtils.broadcasted(input)) {
                dNetwork += mq.getAverageRowSize(input) * mq.getRowCount(input);
            }
        }
        dNetwork *= parallelism;

        final RelOptCostFactory costFactory = planner.getCostFactory();
        // The generic factory receives only rows, CPU and IO, so cache size and network are not
        // counted.
        if (costFactory instanceof OdpsRelOptCostImpl.OdpsCostFactory) {
            return ((OdpsRelOptCostImpl.OdpsCostFactory) costFactory).makeCost(
                mq.getRowCount(this), dCpu, dIo, dCacheSize, dNetwork);
        }
        return costFactory.makeCost(mq.getRowCount(this), dCpu, dIo);
    }

    @Override
    public boolean isIdentical(RelNode rel) {
        // Two joins are identical only if they also share the same prime index.
        return super.isIdentical(rel)
            && rel instanceof OdpsPhysicalHashJoin
            && ((OdpsPhysicalHashJoin) rel).getPrimeIdx() == getPrimeIdx();
    }

    @Override
    public int getSignature(boolean denoise) {
        // XOR with the prime index separates otherwise equal joins. For example, a base signature
        // of 12 becomes 12 with prime 0 and 13 with prime 1.
        return super.getSignature(denoise) ^ getPrimeIdx();
    }

    @Override
    public Pair<RelNode, Mapping> refTransform(List<Mapping> inputMappings, List<RelNode> newInputs) {
        // The per-input mappings are merged into one target mapping over the new inputs and then
        // turned into a Mapping with the same source and target counts.
        Mappings.TargetMapping targetInputMapping = OdpsRexUtil.appendInputMapping(inputMappings, newInputs);
        Mapping inputMapping = Mappings.target(targetInputMapping,
                targetInputMapping.getSourceCount(),
                targetInputMapping.getTargetCount());
        RexVisitor<RexNode> visitor = RexPermuteInputsShuttle.of(inputMapping);
        RelDataTypeFactory typeFactory = getCluster().getTypeFactory();

        // Keys, join items and row type are all rewritten with the same mapping. create then
        // recomputes the traits from the new inputs, and the combined mapping is returned for the
        // parent.
        final List<RexNode> newLeftMostParentJoinKeys =
                leftMostParentJoinKeys.stream()
                        .map(k -> k.accept(visitor))
                        .collect(Collectors.toList());

        List<OdpsJoinItem> newJoinItems = joinItems.stream()
                .map(i -> OdpsRelOptUtils.refTransform(i, inputMapping, typeFactory))
                .collect(Collectors.toList());

        RelDataType newRowType = OdpsRelOptUtils.refTransformOfRowRelDataType(
                getRowType(), inputMapping, typeFactory
        );
        RelNode newNode = create(newLeftMostParentJoinKeys, newJoinItems, getPrimeIdx(), newInputs, newRowType);
        return Pair.of(newNode, inputMapping);
    }

    @Override
    public OdpsMultiJoin copy(List<RexNode> leftMostParentJoinKeys, List<OdpsJoinItem> joinItems,
            List<RelNode> inputs, RelDataType rowType) {
        // This variant keeps this node's prime and lets create recompute the traits from the new
        // inputs.
        return create(leftMostParentJoinKeys, joinItems, prime, inputs, rowType);
    }

}
