/*
 * Physical ODPS window operator built on Calcite Window, with logic for costing, duplicate
 * detection, passing a parent's distribution down to its input, and rewriting column references.
 * The constructor always passes traits through convertDelivered. getTransitionInfo reads the
 * optimizer config from the cluster context and offers a transition only in the aggressive
 * correlated-shuffle mode. refTransform remaps input columns, rebuilds each Group through
 * refTransformOfGroup and each call through refTransformOfWinCall, then returns the new node with
 * an output mapping extended over the window calls. Every call in the groups must be an
 * OdpsRexWinAggCall, because refTransformOfGroup casts each one.
 */
package com.aliyun.odps.lot.cbo.rel.odps;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.trait.RelTraitSetUtil;
import com.aliyun.odps.lot.cbo.trait.TraitTransitionInfo;
import com.aliyun.odps.lot.cbo.utils.OdpsRexUtil;
import com.aliyun.odps.optimizer.OptimizerConfig;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelCollationTraitDef;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelDistributionTraitDef;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Window;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexPermuteInputsShuttle;
import org.apache.calcite.rex.RexVisitor;
import org.apache.calcite.sql.SqlAggFunction;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.Pair;
import org.apache.calcite.util.mapping.Mapping;
import org.apache.calcite.util.mapping.Mappings;

public class OdpsPhysicalWindow extends Window implements OdpsPRel, OdpsPhysicalIdentifier {

  public OdpsPhysicalWindow(RelOptCluster cluster, RelTraitSet traitSet,
      RelNode input, List<RexLiteral> constants, RelDataType rowType, List<Group> groups) {
    super(cluster, RelTraitSetUtil.convertDelivered(traitSet), input, constants, rowType, groups);
  }

  /**
   * Creates an OdpsPhysicalWindow.
   *
   * @param traits Traits
   * @param input  Input
   * @param groups Window groups
   * @return New OdpsPhysicalWindow
   */
  public static RelNode create(RelTraitSet traits, RelNode input, RelDataType rowType,
      List<Group> groups) {
    final RelOptCluster cluster = input.getCluster();
    // This overload supplies an empty constants list.
    return new OdpsPhysicalWindow(cluster, traits, input, ImmutableList.of(), rowType, groups);
  }

  public static RelNode create(RelTraitSet traits, RelNode input, List<RexLiteral> constants,
      RelDataType rowType,
      List<Group> groups) {
    final RelOptCluster cluster = input.getCluster();
    return new OdpsPhysicalWindow(cluster, traits, input, constants, rowType, groups);
  }

  @Override
  public RelNode copy(RelTraitSet traitSet, List<RelNode> inputs) {
    // A window has exactly one input, and this assertion is the only check on that.
    assert inputs != null && inputs.size() == 1;
    RelNode input = inputs.get(0);
    // The cluster comes from the new input, while constants, row type and groups are reused
    // unchanged.
    return new OdpsPhysicalWindow(
        input.getCluster(), traitSet, input, constants, rowType, groups);
  }

  @Override
  public RelOptCost computeSelfCost(RelOptPlanner planner, RelMetadataQuery mq) {
    double dInputRows = mq.getRowCount(input);
    // CPU cost equals the input row count. For 1000 input rows the cost is 1000 CPU and 0 IO, with
    // the row count taken from metadata for this node.
    double dCpu = dInputRows;
    double dIo = 0d;
    return planner.getCostFactory().makeCost(mq.getRowCount(this), dCpu, dIo);
  }

  @Override
  public int getSignature(boolean denoise) {
    // Only group text and constant text feed the XOR, so denoise has no effect and the digest is
    // never included. Differences in inputs are left to isIdenticalInputs.
    int hashCode = 0;
    for (Group g : groups) {
      hashCode ^= g.toString().hashCode();
    }
    for (RexLiteral c : constants) {
      hashCode ^= c.toString().hashCode();
    }

    return hashCode;
  }

  @Override
  public boolean isIdentical(RelNode rel) {
    if (!(rel instanceof OdpsPhysicalWindow)) {
      return false;
    }

    if (getSignature(false) != ((OdpsPhysicalWindow) rel).getSignature(false)) {
      return false;
    }

    return OdpsRelOptUtils.isIdenticalInputs(this, rel);
  }

  @Override
  public TraitTransitionInfo getTransitionInfo(RelTraitSet parentTraits) {
    RelDistribution distribution =
        (RelDistribution) parentTraits.getTrait(RelDistributionTraitDef.INSTANCE);
    List<Integer> distKeys = distribution.getKeys();
    OptimizerConfig optimizerConfig = OdpsRelContext.getInstance(input.getCluster()).getConfig();
    // A transition is considered only when the parent requires at least one distribution key and
    // the aggressive mode is configured; every other case returns NONE.
    if (!distKeys.isEmpty() && optimizerConfig.getCorrelatedShuffleType()
            == OptimizerConfig.CorrelatedShuffleType.AGGRESSIVE) {
      if (!OdpsRelOptUtils.isParallelismTransitive(distribution)) {
        return TraitTransitionInfo.NONE;
      }
      // Only the first group's partition keys are checked. Parent keys [1] against group keys
      // {0,1} pass, while group keys {0} or an empty key set give NONE.
      ImmutableBitSet keys = groups.get(0).keys;
      if (keys.cardinality() == 0 || !keys.toList().containsAll(distKeys)) {
        return TraitTransitionInfo.NONE;
      }

      // The input keeps its own collation and takes the parent's distribution, and that same trait
      // set is offered both as the required input trait and as the delivered trait.
      RelTraitSet inputTrait = getInput().getTraitSet();
      RelTraitSet newInputTrait = inputTrait.replace(distribution)
          .replace(inputTrait.getTrait(RelCollationTraitDef.INSTANCE));
      return TraitTransitionInfo.create(TraitTransitionInfo.TransitMode.UNDETERMINED,
                                        ImmutableList.of(newInputTrait),
                                        newInputTrait);
    } else {
      return TraitTransitionInfo.NONE;
    }
  }

  @Override
  public Pair<RelNode, Mapping> refTransform(List<Mapping> inputMappings, List<RelNode> newInputs) {
    assert inputMappings.size() == 1 && newInputs.size() == 1;
    Mapping inputMapping = inputMappings.get(0);

    RelDataTypeFactory typeFactory = getCluster().getTypeFactory();
    RelDataType newRowType = getRowType();
    // The cast assumes the incoming mapping also implements TargetMapping.
    Mappings.TargetMapping mapping = (Mappings.TargetMapping) inputMapping;
    // Output columns are the input columns followed by one column per window call, so the mapping
    // is extended by an identity over the total aggregate-call count; for 3 input columns and 2
    // window calls it covers 5 columns.
    if (groups != null) {
      // This is because the row of window operator is the concat of all the columns in group and
      // the input, so we should expand mapping in order to adapt the new rowType.
      mapping = Mappings.append(inputMapping,
          Mappings.createIdentity(groups.stream().mapToInt(g -> g.aggCalls.size()).sum()));
      newRowType = OdpsRelOptUtils.refTransformOfRowRelDataType(getRowType(), mapping, typeFactory);
    }
    // Groups are rewritten with the unextended input mapping, because keys, order keys and call
    // operands refer only to input columns.
    List<Group> newGroups = groups == null ? null : groups.stream()
        .map(g -> refTransformOfGroup(g, inputMapping)).collect(Collectors.toList());
    // The trait set is remapped through the input mapping with applyStrict, and constants are kept
    // as they are.
    RelNode newNode = create(
        RelTraitSetUtil.applyStrict(getTraitSet(), inputMapping), newInputs.get(0), constants,
        newRowType, newGroups);

    // The returned mapping is the extended one, expressed as a target mapping with the same source
    // and target counts.
    return Pair.of(newNode, Mappings.target(mapping, mapping.getSourceCount(),
                                            mapping.getTargetCount()));
  }

  private Group refTransformOfGroup(Group group, Mapping mapping) {
    List<RexWinAggCall> newAggCalls =
        group.aggCalls.stream().map(a -> refTransformOfWinCall(
            (OdpsRexWinAggCall) a, mapping)).collect(Collectors.toList());

    // Partition keys are mapped column by column, so a mapping that sends 2 to 0 turns keys {2}
    // into {0}.
    ImmutableBitSet newKeys = Mappings.apply(mapping, group.keys);
    RelCollation newOrderKeys = RelTraitSetUtil.applyStrict(group.orderKeys, mapping);

    // Frame type and bounds are copied unchanged; only column references differ in the new group.
    return new Group(newKeys,
                     group.isRows,
                     group.lowerBound,
                     group.upperBound,
                     newOrderKeys,
                     newAggCalls);
  }

  private RexWinAggCall refTransformOfWinCall(OdpsRexWinAggCall call, Mapping mapping) {
    // Operands are permuted through the mapping by a RexPermuteInputsShuttle applied via
    // OdpsRexUtil.
    RexVisitor<RexNode> visitor = RexPermuteInputsShuttle.of(mapping);
    List<RexNode> newOperands = call.getOperands().stream()
        .map(o -> OdpsRexUtil.apply(visitor, o)).collect(Collectors.toList());

    assert call.op instanceof SqlAggFunction;
    // The rebuilt call keeps the function, type, both distinct flags and the name; only its
    // operands change.
    return new OdpsRexWinAggCall((SqlAggFunction) call.op, call.type,
                                 newOperands, call.hasDistinct, call.isDistinct, call.name);
  }
}
