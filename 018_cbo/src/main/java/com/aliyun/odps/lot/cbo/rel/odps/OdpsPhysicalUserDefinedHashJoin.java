/*
 * Defines a physical multi-way hash join over several inputs in the ODPS convention, with one
 * input marked by theBigOne. The planner costs it from input row counts and average row sizes, and
 * asks no traits of its inputs. refTransform rewrites the join items, the left-most parent join
 * keys, the row type and the traits through one mapping built across all inputs. getSignature
 * folds the join description into an int, and isIdentical uses it together with a comparison of
 * the inputs.
 */
package com.aliyun.odps.lot.cbo.rel.odps;

import com.aliyun.odps.lot.cbo.cost.OdpsRelOptCostImpl;
import com.aliyun.odps.lot.cbo.trait.RelTraitSetUtil;
import com.aliyun.odps.lot.cbo.trait.TraitTransitionInfo;
import com.aliyun.odps.lot.cbo.utils.OdpsRexUtil;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptCostFactory;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelTraitSet;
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

public class OdpsPhysicalUserDefinedHashJoin extends UserDefinedMultiJoin implements OdpsPRel, OdpsPhysicalIdentifier {
  /**
   * Index into inputs of the input singled out as the big one; it must be a valid position for
   * getTheBigOne to work.
   */
  int theBigOne;

  public OdpsPhysicalUserDefinedHashJoin(RelOptCluster cluster, RelTraitSet traitSet,
      int leftMostParent, List<RexNode> leftMostParentJoinKeys,
      List<OdpsJoinItem> joinItems, int theBigOne,
      List<RelNode> inputs, RelDataType rowType) {
    super(cluster, RelTraitSetUtil.convertDelivered(traitSet), leftMostParent, leftMostParentJoinKeys, joinItems,
        inputs, rowType);
    this.theBigOne = theBigOne;
  }

  @Override
  public RelNode copy(RelTraitSet traitSet, List<RelNode> currentInputs) {
    return new OdpsPhysicalUserDefinedHashJoin(
        getCluster(), traitSet, leftMostParent, leftMostParentJoinKeys, joinItems, theBigOne, currentInputs, rowType);
  }

  public Integer getTheBigOnePos() {
    return theBigOne;
  }

  public RelNode getTheBigOne() {
    return inputs.get(theBigOne);
  }

  @Override
  public RelOptCost computeSelfCost(RelOptPlanner planner, RelMetadataQuery mq) {
    // CPU is the sum of the input row counts.
    double dCpu = inputs.stream().mapToDouble(mq::getRowCount).sum();
    double dMemory = 0.0;
    // Every input except the last adds twice its average row size to memory, and the last adds it
    // once; sizes 10, 20, 30 give 2·10 + 2·20 + 30 = 90. With a single input the loop is skipped.
    for (int i = 0; i < inputs.size() - 1; ++i) {
      RelNode input = inputs.get(i);
      dMemory += 2.0 * mq.getAverageRowSize(input);
    }
    dMemory += mq.getAverageRowSize(inputs.get(inputs.size() - 1));
    RelOptCostFactory costFactory = planner.getCostFactory();
    if (costFactory instanceof OdpsRelOptCostImpl.OdpsCostFactory) {
      // The ODPS factory gets row count, CPU and memory in separate slots and zero for the others.
      return ((OdpsRelOptCostImpl.OdpsCostFactory)costFactory)
          .makeCost(mq.getRowCount(this).doubleValue(), dCpu, 0.0, dMemory, 0.0);
    }
    // Other factories take (rowCount, cpu, io), so the memory estimate is passed in the IO slot.
    return costFactory.makeCost(mq.getRowCount(this), dCpu, dMemory);
  }

  @Override
  public TraitTransitionInfo getTransitionInfo(RelTraitSet parentTraits) {
    return TraitTransitionInfo.NONE;
  }

  @Override
  public Pair<RelNode, Mapping> refTransform(List<Mapping> inputMappings, List<RelNode> newInputs) {
    assert inputMappings.size() == newInputs.size();
    // Joins the per-input mappings into one mapping over the concatenated input fields, because
    // join items, keys and the row type refer to fields across all inputs.
    Mappings.TargetMapping targetInputMapping = OdpsRexUtil.appendInputMapping(inputMappings, newInputs);
    Mapping inputMapping = Mappings.target(targetInputMapping,
        targetInputMapping.getSourceCount(),
        targetInputMapping.getTargetCount());
    RelDataTypeFactory typeFactory = this.getCluster().getTypeFactory();
    List<OdpsJoinItem> newJoinItems = this.joinItems.stream().map(i -> OdpsRelOptUtils.refTransform(i, inputMapping, typeFactory)).collect(Collectors.toList());
    RexVisitor<RexNode> visitor = RexPermuteInputsShuttle.of(inputMapping);
    // A null key list stays null; otherwise each key is rewritten with the combined mapping.
    List<RexNode> newLeftMostParentJoinKeys = this.leftMostParentJoinKeys == null ? null : this.leftMostParentJoinKeys.stream().map(i -> OdpsRexUtil.apply(visitor, i)).collect(Collectors.toList());
    RelDataType newRowType = OdpsRelOptUtils.refTransformOfRowRelDataType(this.getRowType(), inputMapping, typeFactory);
    RelNode newNode = new OdpsPhysicalUserDefinedHashJoin(this.getCluster(), RelTraitSetUtil.applyStrict(this.getTraitSet(), inputMapping),
        this.leftMostParent, newLeftMostParentJoinKeys,
        newJoinItems, this.theBigOne, newInputs, newRowType);
    return Pair.of(newNode, inputMapping);
  }

  @Override
  public int getSignature(boolean withoutInput) {
    // withoutInput is ignored here: the hash covers only the join's own description, never its
    // inputs.
    ImmutableList.Builder<Integer> builder = ImmutableList.builder();
    builder.add(leftMostParent);
    builder.add(rowType.hashCode());
    builder.add(theBigOne);
    for (RexNode r : leftMostParentJoinKeys) {
      builder.add(r.toString().hashCode());
    }
    builder.add(joinItems.toString().hashCode());
    // A base-31 fold in insertion order; for values a and b the result is 31·a + b, and int
    // overflow simply wraps.
    int hashCode = 0;
    for (Integer i : builder.build()) {
      hashCode = 31 * hashCode + i;
    }
    return hashCode;
  }

  @Override
  public boolean isIdentical(RelNode rel) {
    if (! (rel instanceof OdpsMultiJoin)) {
      return false;
    }
    OdpsMultiJoin other = (OdpsMultiJoin)rel;
    // The signature comparison is a cheap first filter; matching inputs are still required.
    if (this.getSignature(false) != other.getSignature(false)) {
      return false;
    }
    return OdpsRelOptUtils.isIdenticalInputs(this, rel);
  }
}
