/*
 * Defines a physical multi-way merge join over several inputs in the ODPS convention. It is costed
 * from input row counts and average row sizes, and asks no traits of its inputs. refTransform
 * rewrites join items, the left-most parent join keys, the row type and the traits through one
 * mapping built across all inputs. getSignature folds the join description into an int, and
 * isIdentical combines it with a comparison of the inputs.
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

public class OdpsPhysicalUserDefinedMergeJoin
    extends UserDefinedMultiJoin implements OdpsPRel, OdpsPhysicalIdentifier {
  public OdpsPhysicalUserDefinedMergeJoin(RelOptCluster cluster, RelTraitSet traitSet,
      int leftMostParent, List<RexNode> leftMostParentJoinKeys,
      List<OdpsJoinItem> joinItems,
      List<RelNode> inputs, RelDataType rowType) {
    // The trait set is passed through RelTraitSetUtil.convertDelivered before it is stored.
    super(cluster, RelTraitSetUtil.convertDelivered(traitSet), leftMostParent, leftMostParentJoinKeys, joinItems,
        inputs, rowType);
  }

  @Override
  public RelNode copy(RelTraitSet traitSet, List<RelNode> currentInputs) {
    return new OdpsPhysicalUserDefinedMergeJoin(
        getCluster(), traitSet, leftMostParent, leftMostParentJoinKeys, joinItems, currentInputs, rowType);
  }

  @Override
  public RelOptCost computeSelfCost(RelOptPlanner planner, RelMetadataQuery mq) {
    // CPU is the total row count of all inputs.
    double dCpu = inputs.stream().mapToDouble(mq::getRowCount).sum();
    double dMemory = 0.0;
    // Memory counts twice the average row size of every input before the last, and once for the
    // last; sizes 8 and 12 give 2·8 + 12 = 28.
    for (int i = 0; i < inputs.size() - 1; ++i) {
      RelNode input = inputs.get(i);
      dMemory += 2.0 * mq.getAverageRowSize(input);
    }
    dMemory += mq.getAverageRowSize(inputs.get(inputs.size() - 1));
    RelOptCostFactory costFactory = planner.getCostFactory();
    // The ODPS factory takes row count, CPU and memory in separate slots, with zeros elsewhere.
    if (costFactory instanceof OdpsRelOptCostImpl.OdpsCostFactory) {
      return ((OdpsRelOptCostImpl.OdpsCostFactory)costFactory)
          .makeCost(mq.getRowCount(this).doubleValue(), dCpu, 0.0, dMemory, 0.0);
    }
    // The generic factory's third argument is IO, so memory is reported there.
    return costFactory.makeCost(mq.getRowCount(this), dCpu, dMemory);
  }

  @Override
  public TraitTransitionInfo getTransitionInfo(RelTraitSet parentTraits) {
    return TraitTransitionInfo.NONE;
  }

  @Override
  public Pair<RelNode, Mapping> refTransform(List<Mapping> inputMappings, List<RelNode> newInputs) {
    assert inputMappings.size() == newInputs.size();
    // Builds one mapping over the concatenated fields of all inputs, since join expressions refer
    // to columns across every input.
    Mappings.TargetMapping targetInputMapping = OdpsRexUtil.appendInputMapping(inputMappings, newInputs);
    Mapping inputMapping = Mappings.target(targetInputMapping,
        targetInputMapping.getSourceCount(),
        targetInputMapping.getTargetCount());
    RelDataTypeFactory typeFactory = this.getCluster().getTypeFactory();
    List<OdpsJoinItem> newJoinItems = this.joinItems.stream().map(i -> OdpsRelOptUtils.refTransform(i, inputMapping, typeFactory)).collect(Collectors.toList());
    RexVisitor<RexNode> visitor = RexPermuteInputsShuttle.of(inputMapping);
    // A null key list is kept as null rather than mapped.
    List<RexNode> newLeftMostParentJoinKeys = this.leftMostParentJoinKeys == null ? null : this.leftMostParentJoinKeys.stream().map(i -> OdpsRexUtil.apply(visitor, i)).collect(Collectors.toList());
    RelDataType newRowType = OdpsRelOptUtils.refTransformOfRowRelDataType(this.getRowType(), inputMapping, typeFactory);
    RelNode newNode = new OdpsPhysicalUserDefinedMergeJoin(this.getCluster(), RelTraitSetUtil.applyStrict(this.getTraitSet(), inputMapping),
        this.leftMostParent, newLeftMostParentJoinKeys,
        newJoinItems, newInputs, newRowType);
    return Pair.of(newNode, inputMapping);
  }

  @Override
  public int getSignature(boolean withoutInput) {
    // Inputs never enter this hash, whatever withoutInput says.
    ImmutableList.Builder<Integer> builder = ImmutableList.builder();
    builder.add(leftMostParent);
    builder.add(rowType.hashCode());
    for (RexNode r : leftMostParentJoinKeys) {
      builder.add(r.toString().hashCode());
    }
    builder.add(joinItems.toString().hashCode());
    // Folded as hash = 31·hash + value, so the order of the added values matters.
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
    // Equal signatures are required first, then identical inputs.
    if (this.getSignature(false) != other.getSignature(false)) {
      return false;
    }
    return OdpsRelOptUtils.isIdenticalInputs(this, rel);
  }
}
