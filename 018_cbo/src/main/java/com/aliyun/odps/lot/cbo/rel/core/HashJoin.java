/*
 * Represents a multi-way join in which one input, chosen by index, is the prime or main stream.
 * getTransitionInfo turns a trait requirement on the join's output into one requirement per input,
 * but only when the optimizer config allows shuffle pass-through for map joins and the required
 * distribution passes parallelism on; otherwise it returns NONE. Subclasses decide through
 * retainPrimeCollation whether the prime input keeps the required sort order.
 */
package com.aliyun.odps.lot.cbo.rel.core;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsJoinItem;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsMultiJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.aliyun.odps.lot.cbo.trait.OdpsRelCollations;
import com.aliyun.odps.lot.cbo.trait.RelTraitSetUtil;
import com.aliyun.odps.lot.cbo.trait.TraitTransitionInfo;
import com.aliyun.odps.optimizer.OptimizerConfig;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.linq4j.Ord;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelDistributionTraitDef;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelWriter;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.util.ImmutableIntList;
import org.apache.calcite.util.mapping.Mappings;

/**
 * HashJoin represents a multi-way join with one prime (main stream) input.
 */
public abstract class HashJoin extends OdpsMultiJoin {
  /**
   * prime: the index  in the inputs list
   */
  protected int prime;

  public HashJoin(RelOptCluster cluster, RelTraitSet traitSet,
                  List<RexNode> leftMostParentHashKeys,
                  List<OdpsJoinItem> joinItems,
                  int prime,
                  List<RelNode> inputs,
                  RelDataType rowType) {
    super(cluster, traitSet, leftMostParentHashKeys, joinItems, inputs, rowType);
    this.prime = prime;
  }

  /**
   * Indexes into inputs, so prime must lie in 0..inputs.size()-1 or this throws.
   */
  public RelNode getPrime() {
    return inputs.get(prime);
  }

  public int getPrimeIdx() {
    return prime;
  }

  @Override
  public RelWriter explainTerms(RelWriter pw) {
    return super.explainTerms(pw).item("mainstream", prime);
  }

  protected abstract boolean retainPrimeCollation();

  @Override
  public TraitTransitionInfo getTransitionInfo(RelTraitSet required) {
    OptimizerConfig config = OdpsRelContext.getInstance(getCluster()).getConfig();
    if (!config.isShufflePassThroughMapJoin()) {
      return TraitTransitionInfo.NONE;
    }

    RelDistribution distribution = required.getTrait(RelDistributionTraitDef.INSTANCE);
    if (!OdpsRelOptUtils.isParallelismTransitive(distribution)) {
      return TraitTransitionInfo.NONE;
    }

    List<RelTraitSet> relTraitSets = new ArrayList<>();

    // offset sums the field counts of earlier inputs; with inputs of 3 and 2 fields, the first
    // takes output columns 0-2 and the second 3-4.
    int offset = 0;
    for (Ord<RelNode> ord : Ord.zip(inputs)) {
      RelNode input = ord.e;

      int fieldCount = input.getRowType().getFieldCount();
      Mappings.TargetMapping mapping = Mappings.target(
          ImmutableIntList.range(offset, offset + fieldCount), getRowType().getFieldCount());
      // Projects the required trait set through this input's column mapping.
      RelTraitSet newTrait = RelTraitSetUtil.applyStrict(required, mapping);

      // The prime input keeps the mapped collation only if retainPrimeCollation is true; other
      // inputs that are not broadcast always lose it.
      if (ord.i == prime) {
        if (!retainPrimeCollation()) {
          newTrait = newTrait.replace(OdpsRelCollations.EMPTY);
        }
      } else if (!OdpsRelOptUtils.broadcasted(input)) {
        newTrait = newTrait.replace(OdpsRelCollations.EMPTY);
      } else {
        // Broadcasted inputs get no trait requirement.
        newTrait = getCluster().traitSet();
      }

      relTraitSets.add(newTrait);
      offset += fieldCount;
    }

    // The list holds one trait set per input, in input order, alongside the original requirement.
    return TraitTransitionInfo.create(
        TraitTransitionInfo.TransitMode.UNDETERMINED, relTraitSets, required);
  }
}
