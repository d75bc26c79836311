/*
 * Builds and costs a physical hash aggregate over one input. The cost model divides the output row
 * count by the guessed parallelism to get groups per task and caches at most CACHE_ROWS_LIMIT of
 * them in memory. In the FINAL phase, the groups beyond that cap are charged as IO. Traits come
 * from the input, with the convention replaced. When shuffle removal is enabled, the delivered
 * traits are recomputed and their collation is cleared. refTransform rebuilds the node under a
 * field mapping of its input.
 */
package com.aliyun.odps.lot.cbo.rel.odps;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.cost.OdpsRelOptCostImpl;
import com.aliyun.odps.lot.cbo.trait.OdpsRelCollations;
import com.aliyun.odps.lot.cbo.trait.RelTraitSetUtil;
import com.aliyun.odps.lot.cbo.trait.TraitTransitionInfo;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptCostFactory;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.AggregateCall;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.Pair;
import org.apache.calcite.util.mapping.Mapping;
import org.apache.calcite.util.mapping.Mappings;

public class OdpsPhysicalHashAggregate extends AbstractAggregate implements OdpsPRel {

    /**
     * This is the cap on groups per task that the cost model counts as held in memory. Groups
     * beyond it are charged as IO in the FINAL phase.
     */
    public static final int CACHE_ROWS_LIMIT = 100000;

    protected OdpsPhysicalHashAggregate(RelOptCluster cluster,
        RelNode input,
        ImmutableBitSet groupSet,
        List<ImmutableBitSet> groupSets,
        boolean indicator,
        List<AggregateCall> aggCalls,
        Phase phase,
        AbstractAggregate.Method method) {
        super(cluster,
            RelTraitSetUtil.convertDelivered(input.getTraitSet().replace(CONVENTION)),
            input, groupSet, indicator, groupSets, aggCalls, phase, method);
    }

    @Override
    public AbstractAggregate copy(RelNode input, ImmutableBitSet groupSet, List<AggregateCall> aggCalls,
        Phase phase, AbstractAggregate.Method method) {
        // groupSets and indicator are copied from this node, not derived from the new groupSet.
        return new OdpsPhysicalHashAggregate(getCluster(), input,
                groupSet, groupSets, indicator, aggCalls, phase, method);
    }

    @Override
    protected void recomputeDeliveredTraits() {
        // When shuffle removal is disabled, the delivered traits stay as the constructor set them.
        if (OdpsRelContext.getInstance(input.getCluster()).getConfig().isShuffleRemoveEnabled()) {
            super.recomputeDeliveredTraits();
            // The collation is cleared after the superclass recomputes the traits, so no ordering
            // is advertised by this node.
            traitSet = traitSet.replace(OdpsRelCollations.EMPTY);
        }
    }

    public static OdpsPhysicalHashAggregate create(RelNode input, ImmutableBitSet groupSet,
        List<ImmutableBitSet> groupSets, boolean hasGroupingSets, List<AggregateCall> aggCalls,
        Phase phase, AbstractAggregate.Method method) {
        final RelOptCluster cluster = input.getCluster();
        // hasGroupingSets goes into the constructor's indicator parameter.
        return new OdpsPhysicalHashAggregate(cluster, input, groupSet, groupSets, hasGroupingSets, aggCalls, phase, method);
    }

    @Override
    public boolean isIdentical(RelNode rel) {
        return rel instanceof OdpsPhysicalHashAggregate && super.isIdentical(rel);
    }

    @Override
    public int getSignature(boolean denoise) {
        return super.getSignature(denoise);
    }

    @Override
    public RelOptCost computeSelfCost(RelOptPlanner planner, RelMetadataQuery mq) {
        double dInputRows = mq.getRowCount(input);
        // CPU is one unit per input row per aggregate call, with at least one unit per row. For
        // example, a pure group-by with no calls over 1000 rows still costs 1000.
        double dCpu = Math.max(aggCalls.size(),1) * dInputRows * 1;
        // For example, 1,000,000 output rows and a parallelism of 4 give 250,000 groups per task.
        // The cache then holds 100,000 of them, memory becomes calls*100,000*rowSize, and in the
        // FINAL phase IO becomes 150,000*rowSize*4. Memory is zero when there are no aggregate
        // calls.
        double dGroups = mq.getRowCount(this)
            / OdpsRelOptUtils.guessParallelism(this);
        double cacheRows = Math.min(dGroups, CACHE_ROWS_LIMIT);
        double outputSize = mq.getAverageRowSize(this);
        double dMemory = aggCalls.size() * cacheRows * outputSize;
        double dIo = 0;
        if (dGroups > cacheRows && phase == Phase.FINAL) {
            dIo = (dGroups - cacheRows) * outputSize * 2 * 2;
        }
        final RelOptCostFactory costFactory = planner.getCostFactory();
        // The generic factory receives only rows, CPU and IO, so memory is not counted.
        if (costFactory instanceof OdpsRelOptCostImpl.OdpsCostFactory) {
            return ((OdpsRelOptCostImpl.OdpsCostFactory) costFactory).makeCost(
                mq.getRowCount(this), dCpu, dIo, dMemory, 0.0);
        }
        return costFactory.makeCost(mq.getRowCount(this), dCpu, dIo);
    }

    @Override
    public TraitTransitionInfo getTransitionInfo(RelTraitSet parentTraits) {
        return getTransitionInfoInternal(parentTraits, false);
    }

    @Override
    public Pair<RelNode, Mapping> refTransform(List<Mapping> inputMappings, List<RelNode> newInputs) {
        assert inputMappings.size() == 1 && newInputs.size() == 1;

        final Mapping mapping = inputMappings.get(0);
        // Aggregate calls, the group set and the grouping sets are each remapped through the
        // input's mapping, and a null field stays null.
        List<AggregateCall> newAggCall = aggCalls == null ? null :
            aggCalls.stream().map(a -> a.transform(mapping)).collect(Collectors.toList());
        ImmutableBitSet newGroupSet = groupSet == null ? null
            : Mappings.apply(mapping, groupSet);
        List<ImmutableBitSet> newGroupSets = groupSets == null ? null
                : Mappings.apply2(mapping, groupSets);
        RelNode newInput = newInputs.get(0);

        AbstractAggregate newNode = create(
            newInput, newGroupSet, newGroupSets, indicator, newAggCall, phase, method);
        // The new node is paired with a null mapping, not with the input mapping.
        return Pair.of(newNode, null);
    }
}
