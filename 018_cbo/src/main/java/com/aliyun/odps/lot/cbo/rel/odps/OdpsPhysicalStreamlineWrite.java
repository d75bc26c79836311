/*
 * Represents a physical single-input write step that tags its input with a required distribution,
 * an ordering, a row limit and offset, and shuffle settings. Callers build it through the create
 * overloads, which flatten UDT projections on the input and take the trait set from the input's
 * traits with the distribution and convention replaced. The planner then costs it by per-split row
 * volume and sort work, and compares instances through getSignature and isIdentical. It rebuilds
 * the node through refTransform when input columns are renumbered.
 */
package com.aliyun.odps.lot.cbo.rel.odps;

import com.aliyun.odps.lot.cbo.trait.OdpsRelCollations;
import com.aliyun.odps.lot.cbo.trait.RelTraitSetUtil;
import com.aliyun.odps.lot.cbo.trait.TraitTransitionInfo;
import com.aliyun.odps.lot.cbo.utils.UdtCodeGenerator;
import com.aliyun.odps.optimizer.OptimizerConfig;

import java.util.List;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptCostFactory;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelWriter;
import org.apache.calcite.rel.SingleRel;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.util.Pair;
import org.apache.calcite.util.mapping.Mapping;

public class OdpsPhysicalStreamlineWrite extends SingleRel
        implements OdpsPRel, OdpsPhysicalIdentifier {
    private final RelDistribution distribution;
    private final RelCollation collation;
    private final long limit;
    private final long offset;
    private final ShuffleMode shuffleMode;
    private final OptimizerConfig.ShuffleType shuffleType;

    protected OdpsPhysicalStreamlineWrite(RelOptCluster cluster,
                                          RelTraitSet traits,
                                          RelNode input,
                                          RelDistribution distribution,
                                          RelCollation collation,
                                          long limit,
                                          long offset,
                                          ShuffleMode shuffleMode,
                                          OptimizerConfig.ShuffleType shuffleType) {
        // Every construction path, copy included, runs the traits through convertDelivered before
        // they reach the base class.
        super(cluster, RelTraitSetUtil.convertDelivered(traits), input);
        this.distribution = distribution;
        this.collation = collation;
        this.limit = limit;
        this.offset = offset;
        this.shuffleMode = shuffleMode;
        this.shuffleType = shuffleType;
    }

    public static OdpsPhysicalStreamlineWrite create(RelNode input,
                                           RelDistribution distribution,
                                           RelCollation collation,
                                           long limit,
                                           long offset) {
        // Sets both shuffle mode and shuffle type to DEFAULT, so explainTerms leaves them out of
        // the plan text.
        return create(input, distribution, collation, limit, offset, ShuffleMode.DEFAULT, OptimizerConfig.ShuffleType.DEFAULT);
    }

    public static OdpsPhysicalStreamlineWrite create(RelNode input,
                                           RelDistribution distribution,
                                           RelCollation collation,
                                           long limit,
                                           ShuffleMode shuffleMode) {
        // The input is flattened before its cluster and traits are read, so the node's traits come
        // from the flattened input.
        input = UdtCodeGenerator.flattenUdtProject(input);
        RelOptCluster cluster = input.getCluster();
        // Only distribution and convention are replaced; the collation is kept as a field, and any
        // other trait, including the input's own collation, carries over unchanged.
        RelTraitSet traitSet =
                input.getTraitSet()
                        .replace(distribution)
                        .replace(OdpsRel.CONVENTION);
        // This overload fixes offset at 0 and shuffle type at DEFAULT.
        return new OdpsPhysicalStreamlineWrite(
                cluster, traitSet, input, distribution, collation, limit, 0, shuffleMode, OptimizerConfig.ShuffleType.DEFAULT);
    }

    public static OdpsPhysicalStreamlineWrite create(RelNode input,
                                           RelDistribution distribution,
                                           RelCollation collation,
                                           long limit,
                                           long offset,
                                           ShuffleMode shuffleMode,
                                           OptimizerConfig.ShuffleType shuffleType) {
        // refTransform also reaches this overload, so a remapped node's new input is flattened
        // here as well.
        input = UdtCodeGenerator.flattenUdtProject(input);
        RelOptCluster cluster = input.getCluster();
        RelTraitSet traitSet =
                input.getTraitSet()
                        .replace(distribution)
                        .replace(OdpsRel.CONVENTION);
        return new OdpsPhysicalStreamlineWrite(
                cluster, traitSet, input, distribution, collation, limit, offset, shuffleMode, shuffleType);
    }

    @Override
    public RelNode copy(RelTraitSet traitSet, List<RelNode> inputs) {
        return copy(traitSet, inputs.get(0));
    }

    /**
     * Keeps every field, including offset and shuffle settings, and swaps only traits and input.
     */
    public RelNode copy(RelTraitSet traitSet, RelNode input) {
        return new OdpsPhysicalStreamlineWrite(
                getCluster(), traitSet, input, distribution, collation, limit, offset, shuffleMode, shuffleType);
    }

    public RelDistribution getDistribution() {
        return distribution;
    }

    public RelCollation getCollation() {
        return collation;
    }

    public long getLimit() {
        return limit;
    }

    public long getOffset(){
        return offset;
    }

    public ShuffleMode getShuffleMode() {
        return shuffleMode;
    }

    public OptimizerConfig.ShuffleType getShuffleType() {
        return shuffleType;
    }

    @Override
    public RelWriter explainTerms(RelWriter pw) {
        super.explainTerms(pw);
        pw.item("shuffle", distribution.toString());
        pw.item("order", collation.getFieldCollations().toString());
        // A limit of -1 is left out of the plan text, and offset appears only when positive.
        pw.itemIf("limit", limit, limit != -1);
        pw.itemIf("offset", offset, offset > 0);
        pw.itemIf("shuffleMode", shuffleMode, shuffleMode != ShuffleMode.DEFAULT);
        pw.itemIf("shuffleType", shuffleType, shuffleType != OptimizerConfig.ShuffleType.DEFAULT);
        return pw;
    }

    @Override
    public int getSignature(boolean denoise) {
        // With denoise, the string forms of collation and distribution are hashed instead of the
        // objects. In both cases the result is XORed with the limit's hash, while offset and
        // shuffle settings do not enter the signature.
        return (denoise ? getCollation().toString().hashCode() ^ getDistribution().toString().hashCode()
                : getCollation().hashCode() ^ getDistribution().hashCode()) ^ Long.hashCode(limit);
    }

    @Override
    public boolean isIdentical(RelNode rel) {
        if (!(rel instanceof OdpsPhysicalStreamlineWrite)) {
            return false;
        }
        OdpsPhysicalStreamlineWrite other = (OdpsPhysicalStreamlineWrite) rel;
        // Equality covers inputs, limit, collation and distribution only, so two writes that
        // differ only in offset or shuffle settings count as identical.
        return OdpsRelOptUtils.isIdenticalInputs(this, rel)
                && other.getLimit() == limit
                && other.getCollation().equals(collation)
                && other.getDistribution().equals(distribution);
    }

    @Override
    public RelOptCost computeSelfCost(RelOptPlanner planner,
                                      RelMetadataQuery mq) {
        // Rows are spread evenly over the guessed parallelism, and a positive limit caps each
        // split. Example: 1000 rows at parallelism 10 give 100 per split, and a limit of 50 lowers
        // that to 50.
        double dInputRows = mq.getRowCount(input);
        int parallelism = OdpsRelOptUtils.guessParallelism(this);
        double dInputPerSplit = dInputRows / parallelism;
        if (limit > 0) {
            dInputPerSplit = Math.min(dInputPerSplit, limit);
        }

        // Sorting cost only applies when a non-empty collation is required.
        double dCpu = 0;
        if (collation != OdpsRelCollations.EMPTY) {
            // An n log n sort estimate per split, summed over all splits and weighted by 4.
            // Continuing the example, 50 * ln(51) * 10 * 4 is about 7864.
            dCpu = (dInputPerSplit) * Math.log(dInputPerSplit + 1) * parallelism * 4;
        }
        Double averageRowSize = mq.getAverageRowSize(input);
        // Size counts only the rows left after the per-split cap, so a limit also lowers the byte
        // estimate.
        double size = averageRowSize * dInputPerSplit * parallelism;
        RelOptCostFactory costFactory = planner.getCostFactory();
        // The row term stays at the full input count whatever the limit. Range distribution scales
        // the whole cost by 1.2, and any type not listed, such as ANY, throws.
        switch (distribution.getType()) {
            case HASH_DISTRIBUTED:
            case BROADCAST_DISTRIBUTED:
            case SINGLETON:
                return costFactory.makeCost(dInputRows, dCpu, size);
            case RANGE_DISTRIBUTED:
                RelOptCost cost = costFactory.makeCost(dInputRows, dCpu, size);
                return cost.multiplyBy(1.2);
            default:
                throw new UnsupportedOperationException("Distribution type:" +
                                                        distribution.getType() + " unsupported");
        }
    }

    @Override
    public TraitTransitionInfo getTransitionInfo(RelTraitSet parentTraits) {
        // Offers no trait transition for any requested parent traits.
        return TraitTransitionInfo.NONE;
    }

    @Override
    public Pair<RelNode, Mapping> refTransform(List<Mapping> inputMappings,
                                               List<RelNode> newInputs) {
        assert inputMappings.size() == 1 && newInputs.size() == 1;
        Mapping inputMapping = inputMappings.get(0);
        // Collation and distribution are remapped through the single input's mapping, and the node
        // is rebuilt with every other field kept. The input mapping is returned unchanged because
        // the node's row type comes from its input.
        RelCollation newCollation = RelTraitSetUtil.applyStrict(collation, inputMapping);
        RelDistribution newDistribution = distribution.apply(inputMapping);
        RelNode newNode = create(newInputs.get(0), newDistribution, newCollation, limit, offset, shuffleMode, shuffleType);
        return Pair.of(newNode, inputMapping);
    }
}
