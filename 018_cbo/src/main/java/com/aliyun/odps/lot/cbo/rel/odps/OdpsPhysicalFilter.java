/*
 * Builds and costs a physical filter that keeps the rows of its one input for which the condition
 * holds. A converter rule turns a Filter in Convention.NONE into this node and converts its input
 * to the same convention. A second rule rebuilds a filter whose traits are naive over an input
 * whose traits are not, so that create can copy the input's traits. Every constructor passes the
 * trait set through RelTraitSetUtil.convertDelivered. refTransform rebuilds the node with a
 * remapped condition after its input's fields move.
 */
package com.aliyun.odps.lot.cbo.rel.odps;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.cost.OdpsRelOptCostImpl;
import com.aliyun.odps.lot.cbo.rel.OdpsFilter;
import com.aliyun.odps.lot.cbo.rules.OdpsRelOptRule;
import com.aliyun.odps.lot.cbo.trait.RelTraitSetUtil;
import com.aliyun.odps.lot.cbo.trait.TraitTransitionInfo;
import com.aliyun.odps.lot.cbo.utils.OdpsRexUtil;
import com.aliyun.odps.optimizer.OptimizerConfig;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptCostFactory;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.convert.ConverterRule;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexPermuteInputsShuttle;
import org.apache.calcite.rex.RexVisitor;
import org.apache.calcite.util.Pair;
import org.apache.calcite.util.Util;
import org.apache.calcite.util.mapping.Mapping;

public class OdpsPhysicalFilter extends OdpsFilter implements OdpsPRel, OdpsPhysicalIdentifier {

    protected OdpsPhysicalFilter(RelOptCluster cluster, RelTraitSet traits, RelNode child, RexNode condition) {
        this(cluster, traits, child, condition, null);
    }

    protected OdpsPhysicalFilter(RelOptCluster cluster, RelTraitSet traits, RelNode child, RexNode condition, Double selectivity) {
        super(cluster, RelTraitSetUtil.convertDelivered(traits), child, condition, selectivity);
    }

    public static OdpsPhysicalFilter create(RelNode input, RexNode condition){
        return create(input, condition, null);
    }

    public static OdpsPhysicalFilter create(RelNode input,
        RexNode condition, Double selectivity){
        final RelOptCluster cluster = input.getCluster();
        final RelTraitSet traitSet;
        // With shuffle removal enabled, the filter keeps its input's trait set and changes only
        // the convention. Otherwise it starts from the cluster's default trait set, so
        // distribution and collation from the input are dropped.
        if (OdpsRelContext.getInstance(input.getCluster()).getConfig().isShuffleRemoveEnabled()) {
            traitSet = input.getTraitSet().replace(CONVENTION);
        } else {
            traitSet = cluster.traitSetOf(CONVENTION);
        }
        return new OdpsPhysicalFilter(cluster, traitSet, input, condition, selectivity);
    }

    @Override
    public Filter copy(RelTraitSet traitSet, RelNode input, RexNode condition){
        // The new trait set is used as given, and this node's selectivity is carried over to the
        // copy.
        return new OdpsPhysicalFilter(getCluster(), traitSet, input, condition, selectivity);
    }

    @Override
    public TraitTransitionInfo getTransitionInfo(RelTraitSet parentTraits) {
        OptimizerConfig config = OdpsRelContext.getInstance(input.getCluster()).getConfig();
        // A non-deterministic condition blocks trait transition unless the config forces UDF
        // transitability. In every other case the parent's traits are passed through unchanged,
        // both as the single child requirement and as the delivered traits.
        if (!config.getForceUDFTransitable() && !OdpsRelOptUtils.isDeterministic(getCondition())) {
            return TraitTransitionInfo.NONE;
        } else {
            return TraitTransitionInfo.create(
                TraitTransitionInfo.TransitMode.UNDETERMINED,
                ImmutableList.of(parentTraits),
                parentTraits
            );
        }
    }

    public static final RelOptRule ODPS_PHYSICAL_FILTER_RULE =
            new OdpsPhysicalFilterRule(Convention.NONE, OdpsPhysicalFilter.CONVENTION);

    public static class OdpsPhysicalFilterRule extends ConverterRule {
        public OdpsPhysicalFilterRule(
                Convention from,
                Convention to) {
            super(Filter.class, from, to, "OdpsPhysicalFilterRule");
        }

        @Override
        public RelNode convert(RelNode rel) {
            // This cast relies on every matched Filter being an OdpsFilter.
            OdpsFilter filter = (OdpsFilter) rel;
            RelTraitSet traitSet = filter.getTraitSet().replace(getOutTrait());
            RelNode input = filter.getInput();
            // This calls the constructor rather than create, so the filter keeps its own traits
            // with only the convention swapped instead of taking the input's traits. The input is
            // requested in the output convention through convertRequired.
            return new OdpsPhysicalFilter(rel.getCluster(), traitSet,
                OdpsRelOptRule.convertRequired(input, getOutTrait()),
                filter.getCondition(), filter.getSelectivity());
        }
    }

    public static final RelOptRule ODPS_FILTER_PROPAGATE_TRAIT_RULE =
        new OdpsFilterPropagateTraitRule();

    public static class OdpsFilterPropagateTraitRule extends OdpsRelOptRule {

        public OdpsFilterPropagateTraitRule() {
            // Matches a filter with naive traits sitting directly on an input, in the same
            // convention, whose traits are not naive.
            super(operand(Filter.class, OdpsRel.CONVENTION,
                n -> RelTraitSetUtil.isNaive(n.getTraitSet()),
                operand(RelNode.class, OdpsRel.CONVENTION,
                    n -> !RelTraitSetUtil.isNaive(n.getTraitSet()),
                    any()
                )
            ));
        }

        @Override
        public boolean matches(RelOptRuleCall call) {
            RelTraitSet filterTraits = call.rel(0).getTraitSet();
            RelTraitSet inputTraits = call.rel(1).getTraitSet();
            // Fires only when the filter's traits do not already satisfy its input's traits, so a
            // filter that already carries those traits is not rebuilt.
            return !filterTraits.satisfies(inputTraits);
        }

        @Override
        public void onMatch(RelOptRuleCall call) {
            OdpsPhysicalFilter filter = call.rel(0);
            RelNode input = call.rel(1);
            // create copies the input's trait set when shuffle removal is enabled, which is what
            // moves the input's traits up onto the new filter.
            call.transformTo(create(input, filter.getCondition(), filter.selectivity));
        }
    }

    @Override
    public int getSignature(boolean denoise) {
        // Without denoising, the signature is the hash of the condition's text, so filters with
        // the same condition text share a signature whatever their inputs are.
        return denoise ? OdpsRelOptUtils.denoisedSignature(condition) : condition.toString().hashCode();
    }

    @Override
    public boolean isIdentical(RelNode rel) {
        if (rel instanceof OdpsPhysicalFilter) {
            // Conditions are compared by their string form, and only then are the inputs checked
            // with isIdenticalInputs.
            final boolean sameCondition = getCondition().toString().equals(
                ((OdpsPhysicalFilter) rel).getCondition().toString());
            if (sameCondition) {
                return OdpsRelOptUtils.isIdenticalInputs(this, rel);
            }
        }
        return false;
    }

    @Override
    public RelOptCost computeSelfCost(RelOptPlanner planner, RelMetadataQuery mq) {
        // Each conjunct costs its CPU cycles times the rows that reach it. For example, with 1000
        // input rows and two conjuncts of 2 cycles each, the CPU cost is 2*1000 + 2*100 = 2200.
        // Changing the order of the conjuncts therefore changes the cost.
        double dInputRows = mq.getRowCount(input);
        List<RexNode> conjunctions = RelOptUtil.conjunctions(condition);
        double dCpu = 0;
        double unfilteredRows = dInputRows;
        for (RexNode n : conjunctions) {
            dCpu += OdpsRelOptUtils.aggregateCpuCycles(n) * unfilteredRows;
            // each conjunct is assumed to keep a tenth of its input rows
            unfilteredRows *= 0.1;
        }
        double dIo = 0;
        // Memory is the input's average row size, or 100 when the metadata query returns null.
        double dMemory = Util.first(mq.getAverageRowSize(input), 100d);

        final RelOptCostFactory costFactory = planner.getCostFactory();
        // The ODPS cost factory takes IO and memory as separate values. Any other factory gets the
        // two summed into its IO slot.
        if (costFactory instanceof OdpsRelOptCostImpl.OdpsCostFactory) {
            return ((OdpsRelOptCostImpl.OdpsCostFactory) costFactory).makeCost(
                mq.getRowCount(this), dCpu, dIo, dMemory, 0.0
            );
        }
        return costFactory.makeCost(mq.getRowCount(this), dCpu, dIo + dMemory);
    }

    @Override
    public Pair<RelNode, Mapping> refTransform(List<Mapping> inputMappings, List<RelNode> newInputs) {
        assert inputMappings.size() == 1 && newInputs.size() == 1;
        // The shuttle rewrites the condition's input references through the mapping. The filter's
        // output fields are its input's fields, so the same mapping is returned to the parent.
        RexVisitor<RexNode> visitor = RexPermuteInputsShuttle.of(inputMappings.get(0));
        RelNode newNode = create(newInputs.get(0),
            OdpsRexUtil.apply(visitor, condition), selectivity);
        return Pair.of(newNode, inputMappings.get(0));
    }
}
