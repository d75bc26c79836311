/*
 * Defines a physical node that passes its input's columns through while carrying a target
 * distribution, a sort collation, a limit, an offset and a shuffle mode. Its cost charges sorting
 * CPU per split when a collation is set and a network volume that depends on the distribution
 * type. For hash distribution, that volume is raised when top-K key counts show skew. Every create
 * overload wraps the new node with UdtCodeGenerator.unflattenUdtProject, so callers get a RelNode
 * rather than this type. refTransform remaps collation and distribution through the input's column
 * mapping, and signature and identity look mainly at collation.
 */
package com.aliyun.odps.lot.cbo.rel.odps;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.cost.OdpsRelOptCostImpl;
import com.aliyun.odps.lot.cbo.rel.metadata.OdpsRelMetadataQuery;
import com.aliyun.odps.lot.cbo.trait.OdpsRelCollations;
import com.aliyun.odps.lot.cbo.trait.RelHashDistribution;
import com.aliyun.odps.lot.cbo.trait.RelTraitSetUtil;
import com.aliyun.odps.lot.cbo.trait.TraitTransitionInfo;
import com.aliyun.odps.lot.cbo.utils.UdtCodeGenerator;

import java.util.List;
import java.util.Map;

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
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.Pair;
import org.apache.calcite.util.mapping.Mapping;

public class OdpsPhysicalStreamlineRead extends SingleRel implements OdpsPRel,
                                                                     OdpsPhysicalIdentifier {

  private final RelDistribution distribution;
  private final RelCollation collation;
  /**
   * A value of -1 means no limit for explainTerms, and the cost only applies limits above 0.
   */
  private final long limit;
  /**
   * Offset is printed only when it is positive.
   */
  private final long offset;
  private final ShuffleMode shuffleMode;

  protected OdpsPhysicalStreamlineRead(RelOptCluster cluster, RelTraitSet traitSet, RelNode input,
                                       RelDistribution distribution, RelCollation collation,
                                       long limit,
                                       long offset,
                                       ShuffleMode shuffleMode) {
    // Traits go through convertDelivered here, so copies are converted too.
    super(cluster, RelTraitSetUtil.convertDelivered(traitSet), input);
    this.distribution = distribution;
    this.collation = collation;
    this.limit = limit;
    this.offset = offset;
    this.shuffleMode = shuffleMode;
  }

  public static RelNode create(RelNode input, RelDistribution distribution,
                               RelCollation collation,
                               long limit, long offset) {
    return create(input, distribution, collation, limit, offset, ShuffleMode.DEFAULT);
  }

  /**
   * This overload always uses offset 0.
   */
  public static RelNode create(RelNode input, RelDistribution distribution,
                               RelCollation collation,
                               long limit, ShuffleMode shuffleMode) {
    RelOptCluster cluster = input.getCluster();
    // The collation and convention are put into the trait set, but the distribution is kept only
    // in the field.
    RelTraitSet traitSet =
        input.getTraitSet().replace(collation).replace(OdpsRel.CONVENTION);
    OdpsPhysicalStreamlineRead read =
        new OdpsPhysicalStreamlineRead(cluster, traitSet, input, distribution, collation,
                                       limit, 0, shuffleMode);
    // The caller receives whatever unflattenUdtProject returns for the read.
    return UdtCodeGenerator.unflattenUdtProject(read);
  }

  public static RelNode create(RelNode input, RelDistribution distribution,
                               RelCollation collation,
                               long limit, long offset,
                               ShuffleMode shuffleMode) {
    RelOptCluster cluster = input.getCluster();
    RelTraitSet traitSet =
        input.getTraitSet().replace(collation).replace(OdpsRel.CONVENTION);
    OdpsPhysicalStreamlineRead read =
        new OdpsPhysicalStreamlineRead(cluster, traitSet, input, distribution, collation,
                                       limit, offset, shuffleMode);
    return UdtCodeGenerator.unflattenUdtProject(read);
  }

  @Override
  public RelNode copy(RelTraitSet traitSet, List<RelNode> inputs) {
    // Only the first input is used.
    return copy(traitSet, inputs.get(0));
  }

  public OdpsPhysicalStreamlineRead copy(RelTraitSet traitSet, RelNode input) {
    return new OdpsPhysicalStreamlineRead(getCluster(), traitSet, input,
                                          distribution, collation,
                                          limit, offset, shuffleMode);
  }

  public RelCollation getCollation() {
    return collation;
  }

  public long getLimit() {
    return limit;
  }

  public long getOffset() {
    return offset;
  }

  public ShuffleMode getShuffleMode() {
    return shuffleMode;
  }

  @Override
  public RelWriter explainTerms(RelWriter pw) {
    super.explainTerms(pw);
    // The collation must be non-null here, because it is read without a check.
    pw.item("order", collation.getFieldCollations().toString());
    pw.itemIf("limit", limit, limit != -1);
    pw.itemIf("offset", offset, offset > 0);
    return pw;
  }

  @Override
  public RelOptCost computeSelfCost(RelOptPlanner planner, RelMetadataQuery mq) {
    double dInputRows = mq.getRowCount(input);
    int parallelism = OdpsRelOptUtils.guessParallelism(this);
    // Example: 1,000,000 input rows over parallelism 100 give 10,000 rows per split. A limit of
    // 500 lowers that to 5 per split.
    double dInputPerSplit = dInputRows / parallelism;
    if (limit > 0) {
      dInputPerSplit = Math.min(dInputRows, limit) / parallelism;
    }
    double dCpu = 0;
    // The collation is compared by reference with EMPTY. Sorting costs n·log(n+1) per split, times
    // the split count, times 4: 10,000 rows per split at parallelism 100 give about 3.7e7.
    if (collation != OdpsRelCollations.EMPTY) {
      dCpu = dInputPerSplit * Math.log(dInputPerSplit + 1) * parallelism * 4;
    }
    Double dAvgRowSize = mq.getAverageRowSize(input);
    OdpsRelMetadataQuery omq = OdpsRelMetadataQuery.instance();
    // The byte volume uses all input rows even when a limit is set.
    double size = dAvgRowSize * dInputRows;
    double splitSize = size / parallelism;
    RelOptCostFactory costFactory = planner.getCostFactory();
    // Unless a case below changes it, the whole data size crosses the network, which is what
    // SINGLETON keeps.
    double dNetwork = size;
    switch (distribution.getType()) {
      case HASH_DISTRIBUTED:
        // The value stays -1 unless the distribution is a RelHashDistribution whose bucket number
        // is set. When a bucket number is known, network stays at size.
        int distParallelism = -1;
        if (distribution instanceof RelHashDistribution) {
          distParallelism = ((RelHashDistribution) distribution).getBucketNum();
        }
        if (distParallelism == -1) {
          // no bucket number known: hash shuffle
          dNetwork = size * (1.0 + 0.0001 / distribution.getKeys().size());
          ImmutableBitSet keys = ImmutableBitSet.of(distribution.getKeys());
          Double distinctRowCount =
              mq.getDistinctRowCount(this, keys, null);
          double density = -1.0;
          if (distinctRowCount != null) {
            // Density is the average number of rows per distinct key. When the distinct count is
            // unknown it stays at -1, which keeps the skew check off for any ratio of at least -1.
            density = dInputRows / distinctRowCount;
          }
          double skewRatio =
              OdpsRelContext.getInstance(getCluster()).getConfig().getSkewJoinRatio();
          if (density > skewRatio) {
            // check skew if collapse too large
            Map<Object, Double> topK =
                omq.getTopKValue(this, ImmutableBitSet.of(distribution.getKeys()));
            if (topK != null && !topK.isEmpty()) {
              double skewedCount = topK.values().stream().reduce(0D, (a, b) -> a + b);
              // Each split is charged as the larger of an even share and the summed top-K rows in
              // bytes. Example: a 1 MB split and 50,000 skewed rows of 100 bytes give 5 MB, times
              // 100 splits, which is 500 MB.
              dNetwork = Math.max(splitSize, skewedCount * dAvgRowSize) * parallelism;
            }
          }
        }
        break;
      case BROADCAST_DISTRIBUTED:
        dNetwork = 0;
        break;
      case RANGE_DISTRIBUTED:
        // Range distribution costs 20% over the data size.
        dNetwork = size * 1.2;
        break;
      case SINGLETON:
        break;
      default:
        // Any distribution type not listed fails costing with an exception.
        throw new UnsupportedOperationException(
            "Distribution type:" + distribution.getType() + " unsupported");
    }

    // The ODPS factory takes network as its own term. Other factories fold it into I/O at four
    // times its weight.
    if (costFactory instanceof OdpsRelOptCostImpl.OdpsCostFactory) {
      return ((OdpsRelOptCostImpl.OdpsCostFactory) costFactory).makeCost(dInputRows, dCpu, size, 1,
                                                                         dNetwork);
    } else {
      return costFactory.makeCost(dInputRows, dCpu, size + dNetwork * 4);
    }
  }

  @Override
  public int getSignature(boolean denoise) {
    // The signature covers collation and limit only. The denoise mode hashes the collation's
    // string form instead of the object.
    return (denoise ? getCollation().toString().hashCode() : getCollation().hashCode())
           ^ Long.hashCode(limit);
  }

  @Override
  public boolean isIdentical(RelNode rel) {
    // Identity compares only collation and inputs, ignoring distribution, limit, offset and
    // shuffle mode.
    if (rel instanceof OdpsPhysicalStreamlineRead
        && ((OdpsPhysicalStreamlineRead) rel).getCollation().equals(getCollation())) {
      return OdpsRelOptUtils.isIdenticalInputs(this, rel);
    }
    return false;
  }

  @Override
  public TraitTransitionInfo getTransitionInfo(RelTraitSet parentTraits) {
    return TraitTransitionInfo.NONE;
  }

  @Override
  public Pair<RelNode, Mapping> refTransform(List<Mapping> inputsMapping, List<RelNode> newInputs) {
    assert inputsMapping.size() == 1 && newInputs.size() == 1;
    Mapping inputMapping = inputsMapping.get(0);
    // Collation and distribution are renumbered with the same mapping as the input. The output
    // columns are the input's columns, so that mapping is returned unchanged.
    RelCollation newCollation = RelTraitSetUtil.applyStrict(collation, inputMapping);
    RelDistribution newDistribution = distribution.apply(inputMapping);
    RelNode newNode =
        create(newInputs.get(0), newDistribution, newCollation, limit, offset, shuffleMode);
    return Pair.of(newNode, inputMapping);
  }

  /**
   * Returns the same field as getDistribution.
   */
  public RelDistribution getRelDistribution() {
    return distribution;
  }

  /**
   * Returns the same field as getCollation.
   */
  public RelCollation getRelCollation() {
    return collation;
  }

  public RelDistribution getDistribution() {
    return distribution;
  }
}
