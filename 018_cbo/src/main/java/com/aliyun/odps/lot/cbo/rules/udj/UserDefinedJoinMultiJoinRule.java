/*
 * Converts a logical user-defined multi-join into a physical user-defined hash join or merge join.
 * onMatch groups the join filters by the pair of factors they reference and splits each pair's
 * condition through resolveJoinCondition into equality keys, which become one OdpsJoinItem per
 * pair. It also records one key list per factor. When the "odps.optimizer.udj.enable.hash.join"
 * setting is on and a map-join hint or the input sizes allow it, createHashJoin broadcasts all
 * inputs but one. Otherwise each factor is repartitioned on its keys by convertChild and feeds a
 * merge join.
 */
package com.aliyun.odps.lot.cbo.rules.udj;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.rel.OdpsRelFieldCollation;
import com.aliyun.odps.lot.cbo.rel.core.UserDefineJoinInfo;
import com.aliyun.odps.lot.cbo.rel.metadata.OdpsRelMdUtils;
import com.aliyun.odps.lot.cbo.rel.odps.LogicalUserDefinedMultiJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsJoinItem;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalUserDefinedHashJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalUserDefinedMergeJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRel;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.aliyun.odps.lot.cbo.rules.OdpsRelOptRule;
import com.aliyun.odps.lot.cbo.rules.PartitionedJoinRule;
import com.aliyun.odps.lot.cbo.trait.OdpsRelCollations;
import com.aliyun.odps.lot.cbo.trait.OdpsRelDistributions;
import com.aliyun.odps.optimizer.OptimizerConfig;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelCollationTraitDef;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelDistributionTraitDef;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexPermuteInputsShuttle;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.mapping.Mapping;
import org.apache.calcite.util.mapping.Mappings;

public class UserDefinedJoinMultiJoinRule extends OdpsRelOptRule {
  /**
   * Shared rule instance; the constructor is private, so this is the only way to obtain the rule.
   */
  public static final UserDefinedJoinMultiJoinRule INSTANCE = new UserDefinedJoinMultiJoinRule();
  private static final int MULTI_JOIN_LEFT = 0;
  private static final int MULTI_JOIN_RIGHT = 1;

  private UserDefinedJoinMultiJoinRule() {
    // The operand matches any LogicalUserDefinedMultiJoin whatever its inputs are.
    super(operand(LogicalUserDefinedMultiJoin.class, any()));
  }

  @Override
  public boolean matches(RelOptRuleCall call) {
    // No extra check is made, so every operand match fires onMatch.
    return true;
  }

  @Override
  public void onMatch(RelOptRuleCall call) {
    LogicalUserDefinedMultiJoin
        multiJoinRel =
        (LogicalUserDefinedMultiJoin) call.rel(0);
    // The helper supplies the factors, their field counts and the join filters that the steps
    // below read.
    LoptMultiJoin4Udj multiJoin = new LoptMultiJoin4Udj(multiJoinRel);

    List<RexNode> leftJoinKeys = Lists.newArrayList();
    List<Mappings.TargetMapping> factorMappings = Lists.newArrayList();

    int fieldNum = 0;
    for (int i = 0; i < multiJoin.getNumJoinFactors(); i++) {
      RelNode rel = multiJoin.getJoinFactor(i);
      int fieldCount = rel.getRowType().getFieldCount();
      // Maps the multi-join's field positions back to one factor's own positions; with factors of
      // 3 and 4 fields (7 total), factor 1 maps fields 3..6 to 0..3.
      Mappings.TargetMapping mapping = Mappings.offsetSource(Mappings.createIdentity(fieldCount),
                                                             fieldNum,
                                                             multiJoin.getNumTotalFields());
      factorMappings.add(mapping);
      fieldNum += fieldCount;
    }
    assert fieldNum == multiJoin.getNumTotalFields();

    List<List<RexNode>> nodeKeyList =
        new ArrayList<>(Collections.nCopies(multiJoin.getNumJoinFactors(), (List<RexNode>) null));
    ArrayListMultimap<ImmutableBitSet, RexNode> binaryConditions = ArrayListMultimap.create();
    // Group join filters by the pair of factors they reference
    for (RexNode node : multiJoin.getJoinFilters()) {
      ImmutableBitSet filterFactors = multiJoin.getJoinFilterFactorBitmap(node, false);
      // Only conditions between exactly two factors are supported; a filter on one or three
      // factors fails this assertion when assertions are enabled.
      assert filterFactors.cardinality() == 2;
      binaryConditions.put(filterFactors, node);
    }
    List<OdpsJoinItem> joinItems = Lists.newArrayList();
    int itemIndex = 0;
    List<UserDefineJoinInfo> inputJoinInfo = multiJoinRel.getInputJoinInfo();
    // Each key is one pair of factors, visited in the multimap's hash-based key order; itemIndex
    // counts pairs in that order.
    for (ImmutableBitSet twoFactor : binaryConditions.keySet()) {
      List<RexNode> completeConditions = Lists.newArrayList(binaryConditions.get(twoFactor));
      List<Integer> factors = twoFactor.toList();
      // All filters of the same pair are ANDed into one condition before splitting.
      RexNode condition = RexUtil.composeConjunction(multiJoinRel.getCluster().getRexBuilder(), completeConditions, false);
      OdpsRelOptUtils.JoinConditionSplitRes splitOnCodition = resolveJoinCondition(
          multiJoin, factorMappings, factors, multiJoinRel.getInput(factors.get(0)), multiJoinRel.getInput(factors.get(1)),
          JoinRelType.INNER, condition);

      multiJoinRel.getInput(factors.get(0));

      multiJoinRel.getInput(factors.get(1));
      List<RexNode> leftJoinKeys1 = Lists.newArrayList();
      List<RexNode> rigthJoinKeys1 = Lists.newArrayList();
      // The key expressions come back in the multi-join's field references, already mapped back by
      // resolveJoinCondition.
      for (OdpsJoinItem.EqualExprs e : splitOnCodition.getEqualExprs()) {
        leftJoinKeys1.add(e.getLeftReference());
        rigthJoinKeys1.add(e.getRightReference());
      }
      // nodeKeyList holds one entry per factor, indexed by factor number; a factor in several pairs
      // keeps the keys of the first pair that reaches it.
      if (nodeKeyList.get(factors.get(0)) == null) {
        nodeKeyList.set(factors.get(0), leftJoinKeys1);
      }
      if (nodeKeyList.get(factors.get(1)) == null) {
        nodeKeyList.set(factors.get(1), rigthJoinKeys1);
      }
      // inputJoinInfo is read by pair position, so it must hold at least as many entries as there
      // are factor pairs.
      UserDefineJoinInfo userDefineJoinInfo = inputJoinInfo.get(itemIndex);
      // Input collations are taken pairwise from itemIndex and itemIndex + 1. They are applied
      // only when a collation exists at itemIndex + 1.
      if (multiJoinRel.getInputCollations().size() > itemIndex + 1) {
        userDefineJoinInfo.setLeftCollation(multiJoinRel.getInputCollations().get(itemIndex));
        userDefineJoinInfo.setRightCollation(multiJoinRel.getInputCollations().get(itemIndex + 1));
      }
      OdpsJoinItem
          joinItem =
          new OdpsJoinItem(1, JoinRelType.INNER, condition, splitOnCodition.getEqualExprs(),
                           ImmutableList.<RexNode>of(), ImmutableList.<RexNode>of(),
                           ImmutableList.<RexNode>of(), rigthJoinKeys1, null, userDefineJoinInfo);
      itemIndex++;
      // Taken after the increment, so item k gets parent k + 1.
      joinItem.setParent(itemIndex);
      joinItems.add(joinItem);
    }

    // The physical join itself asks for no distribution or collation; only its inputs are given
    // required traits.
    RelTraitSet
        traitSet =
        multiJoinRel.getTraitSet().replace(OdpsRelDistributions.ANY).replace(OdpsRelCollations.EMPTY).replace(
            OdpsRel.CONVENTION);

    UserDefineJoinInfo userDefineJoinInfo = multiJoinRel.getUserDefineJoinInfo();

    RelCollation
        leftCollation =
        userDefineJoinInfo.getLeftCollation() != null ? userDefineJoinInfo.getLeftCollation() : null;

    RelCollation
        rightCollation =
        userDefineJoinInfo.getRightCollation() != null ? userDefineJoinInfo.getRightCollation() :
        null;

    // Defaults to the left collation, which is also what the multi-input hint branch passes on.
    RelCollation relCollation = leftCollation;
    OptimizerConfig config = OdpsRelContext.getInstance(multiJoinRel.getCluster()).getConfig();
    // Off by default, in which case the code always falls through to the merge join.
    boolean enableHashJoin = config.getBool("odps.optimizer.udj.enable.hash.join", false);
    if (enableHashJoin) {
      //maphint
      if (userDefineJoinInfo.hasMapJoinHint()) {
        if (multiJoinRel.getInputs().size() == 2) {
          // With two inputs, a left-driven join keeps input 1 as the big side and broadcasts input
          // 0 with the left collation; otherwise input 0 stays and input 1 is broadcast with the
          // right collation.
          relCollation = userDefineJoinInfo.isLeftDrive() ? leftCollation : rightCollation;
          int theBigOne = userDefineJoinInfo.isLeftDrive() ? 1 : 0;
          RelNode node = createHashJoin(theBigOne, multiJoinRel, nodeKeyList.get(0), joinItems, relCollation);
          call.transformTo(node);
        } else {
          // With more than two inputs the hint is only handled with input 0 as the big side.
          assert (!userDefineJoinInfo.isLeftDrive());
          RelNode node = createHashJoin(0, multiJoinRel, nodeKeyList.get(0), joinItems, relCollation);
          call.transformTo(node);
        }
        return;
      } else {
        // Counts inputs at or above the threshold: with sizes [10, 500, 20] and threshold 100,
        // only index 1 qualifies, so it becomes the big side; with [500, 600] two inputs qualify
        // and the merge join is used instead.
        double memThreshold = config.getAutoMapjoinMemoryThreshold();
        List<Double> allJoinParentSize = OdpsRelMdUtils.getSize(multiJoinRel.getInputs());
        boolean mapJoin = true;
        int theBigOne = -1;
        for (int i = 0; i < allJoinParentSize.size(); i++) {
          if (allJoinParentSize.get(i) < memThreshold) {
            continue;
          }
          if (theBigOne > -1) {
            mapJoin = false;
            break;
          }
          theBigOne = i;
        }
        if (mapJoin) {
          // When every input is below the threshold, input 0 is kept as the big side.
          theBigOne = theBigOne == -1 ? 0 : theBigOne;
          RelNode hashJoin = createHashJoin(theBigOne, multiJoinRel, nodeKeyList.get(0), joinItems, null);
          call.transformTo(hashJoin);
          return;
        }
      }
    }

    List<RelCollation> inputRelCollation = multiJoinRel.getInputCollations();

    int factorIndex = 0;
    int columnCount = 0;
    List<RelNode> newInputs = Lists.newArrayList();
    // factorIndex advances together with i, so it always equals the factor number.
    for (int i = 0; i < multiJoin.getNumJoinFactors(); i++) {
      RelNode rel = multiJoin.getJoinFactor(i);
      List<RexNode> joinKeys = nodeKeyList.get(i);
      List<RexNode> joinKeysNew;
      // Factor 0's keys are used unchanged and also become the merge join's left keys.
      if (factorIndex == 0) {
        leftJoinKeys = joinKeys;
        joinKeysNew = joinKeys;
      } else {
        // Later factors pass the field count of all earlier factors; for factor 2 after factors of
        // 3 and 4 fields that offset is 7.
        joinKeysNew = OdpsRelOptUtils.getRealInputRefList(joinKeys, columnCount);
      }
      columnCount += rel.getRowType().getFieldCount();

      RelCollation relCollation1 = null;
      // Factors beyond the end of the collation list get no requested collation.
      if (inputRelCollation.size() > factorIndex) {
        relCollation1 = inputRelCollation.get(factorIndex);
      }
      newInputs.add(convertChild(rel, joinKeysNew, relCollation1));
      factorIndex++;
    }
    RelNode
        node =
        new OdpsPhysicalUserDefinedMergeJoin(multiJoinRel.getCluster(), traitSet, 0,
                                             leftJoinKeys, joinItems, newInputs,
                                             multiJoinRel.getRowType());
    call.transformTo(node);
  }

  /**
   * Repartitions one factor on its join keys, starting from the default traits PartitionedJoinRule
   * gives for those keys. A requested collation is merged into the default ordering: each default
   * field turns descending when the request holds that field as descending, and requested fields
   * not yet present are appended. For example, default [0 ASC, 1 ASC] with request [1 DESC, 3 ASC]
   * gives [0 ASC, 1 DESC, 3 ASC]. The casts require every field collation involved to be an
   * OdpsRelFieldCollation.
   */
  private static RelNode convertChild(RelNode rel, List<RexNode> keys, RelCollation collation) {
    RelTraitSet traits =
        PartitionedJoinRule.defaultRequiredTraits(rel, PartitionedJoinRule.getImmutableIntListFromRexNodeList(keys), true);
    // The key-based distribution is kept so it can be combined with the merged collation below.
    RelDistribution distribution = traits.getTrait(RelDistributionTraitDef.INSTANCE);
    if (collation != null && collation != OdpsRelCollations.EMPTY &&
        collation.getFieldCollations() != null && !collation.getFieldCollations().isEmpty()) {
      List<OdpsRelFieldCollation> fieldCollations = Lists.newArrayList();
      List<RelFieldCollation>
          fieldCollations1 =
          traits.getTrait(RelCollationTraitDef.INSTANCE).getFieldCollations();
      for (RelFieldCollation relFieldCollation : fieldCollations1) {
        OdpsRelFieldCollation fieldCollation = (OdpsRelFieldCollation) relFieldCollation;
        OdpsRelFieldCollation
            relFieldCollationNew =
            new OdpsRelFieldCollation(relFieldCollation.getFieldIndex(),
                                      RelFieldCollation.Direction.DESCENDING,
                                      RelFieldCollation.Direction.DESCENDING.defaultNullDirection());
        if (collation.getFieldCollations().contains(relFieldCollationNew)) {
          fieldCollations.add(relFieldCollationNew);
        } else {
          fieldCollations.add(fieldCollation);
        }
      }
      for (RelFieldCollation relFieldCollation : collation.getFieldCollations()) {

        if (!fieldCollations.contains(relFieldCollation)) {
          OdpsRelFieldCollation fieldCollation = (OdpsRelFieldCollation) relFieldCollation;
          fieldCollations.add(fieldCollation);
        }
      }
      collation = OdpsRelCollations.of(fieldCollations);
      // The merged traits start from the child's own trait set, not from the default ones; without
      // a requested collation the default traits are used unchanged.
      traits = rel.getTraitSet().replace(distribution).replace(collation);
    }
    return PartitionedJoinRule.repartition(rel, traits, false);
  }

  /**
   * Splits a join condition between two factors into equal expressions, left filters, right
   * filters and non-equal expressions, expressed in the multi-join's field references.
   *
   * @param multiJoin multi-join' info like join conditions and filters
   * @param joinFilters per-factor mappings into the multi-join's fields
   * @param leftFactors indexes of the joined factors
   * @param leftRel left input
   * @param rightRel right input
   * @param joinType join type can be inner/leftouter/rightouter/fullouter
   * @param combineCondition join condition to split
   * @return splitted join condition
   */
  private OdpsRelOptUtils.JoinConditionSplitRes resolveJoinCondition(LoptMultiJoin4Udj multiJoin,
                                                    List<Mappings.TargetMapping> joinFilters,
                                                    List<Integer> leftFactors,
                                                    RelNode leftRel, RelNode rightRel,
                                                    JoinRelType joinType, RexNode combineCondition) {

    /*
     * Remap the condition onto the two inputs, split it, then map every part back to the
     * multi-join's field references.
     */
    assert (joinFilters.size() > 1);
    // The two factors' mappings are chained into one space, left factor first: for factors 1 and 3
    // with 4 and 5 fields, factor 1's fields map to 0..3 and factor 3's to 4..8.
    Mappings.TargetMapping mapping = joinFilters.get(leftFactors.get(0));
    int offset = multiJoin.getNumFieldsInJoinFactor(leftFactors.get(0));
    for (int i = 1; i < leftFactors.size(); ++i) {
      int factor = leftFactors.get(i);
      mapping = Mappings.merge(mapping, Mappings.offsetTarget(joinFilters.get(factor), offset));
      offset += multiJoin.getNumFieldsInJoinFactor(factor);
    }

    RexPermuteInputsShuttle
        shuttle =
        new RexPermuteInputsShuttle(mapping, new RelNode[]{leftRel, rightRel});
    // The condition now references the concatenated fields of leftRel and rightRel, as the
    // analysis below expects.
    combineCondition = combineCondition.accept(shuttle);
    OdpsRelOptUtils.JoinConditionSplitRes
        resolveResult =
        OdpsRelOptUtils.analyzeJoinCondition(leftRel, rightRel, combineCondition, null, joinType, true, true, true);

    // The inverse takes each split part back to the multi-join's field references.
    Mapping inverseMapping = mapping.inverse();
    RexPermuteInputsShuttle
        inverseShuttle =
        new RexPermuteInputsShuttle(inverseMapping, new RelNode[]{leftRel, rightRel});
    List<OdpsJoinItem.EqualExprs> newEqualExprs = Lists.newArrayList();
    List<RexNode> newLeftFilters = Lists.newArrayList();
    List<RexNode> newRightFilters = Lists.newArrayList();
    List<RexNode> newNonEqualExprs = Lists.newArrayList();
    for (OdpsJoinItem.EqualExprs e : resolveResult.getEqualExprs()) {
      RexNode leftRex = e.getLeftReference();
      RexNode rightRex = e.getRightReference();
      leftRex = leftRex.accept(inverseShuttle);
      rightRex = rightRex.accept(inverseShuttle);
      newEqualExprs.add(OdpsJoinItem.EqualExprs.of(leftRex, rightRex, e.isComparingNulls()));
    }
    for (RexNode n : resolveResult.getLeftFilter()) {
      newLeftFilters.add(n.accept(inverseShuttle));
    }
    for (RexNode n : resolveResult.getRightFilter()) {
      // Right filters are shifted by the left input's field count before inversion, so they index
      // the combined left-then-right space the inverse mapping covers.
      RexNode newRightFilter = RexUtil.shift(n, leftRel.getRowType().getFieldCount());
      newRightFilters.add(newRightFilter.accept(inverseShuttle));
    }
    for (RexNode n : resolveResult.getNonEqualExprs()) {
      newNonEqualExprs.add(n.accept(inverseShuttle));
    }
    return new OdpsRelOptUtils.JoinConditionSplitRes(newEqualExprs, newLeftFilters, newRightFilters, newNonEqualExprs);
  }

  /**
   * Builds a hash join whose inputs other than the one at index theBigOne are broadcast
   * distributed.
   *
   * @param theBigOne index of the input that is not broadcast
   * @param userDefined the multi-join to convert
   * @param leftJoinKeys first join equal expressions left side join keys
   * @return the physical hash join
   */
  private RelNode createHashJoin(int theBigOne, LogicalUserDefinedMultiJoin userDefined,
                                 List<RexNode> leftJoinKeys, List<OdpsJoinItem> joinItems, RelCollation relCollation) {
    RelTraitSet
        traitSet =
        userDefined.getTraitSet().replace(OdpsRelDistributions.ANY).replace(OdpsRelCollations.EMPTY).replace(
            OdpsRel.CONVENTION);
    // A null collation becomes EMPTY, so broadcast inputs then carry no ordering requirement.
    RelCollation relCollation1 = OdpsRelCollations.EMPTY;
    if (relCollation != null) {
      relCollation1 = relCollation;
    }
    List<RelNode> newInputs = new ArrayList<>();
    for (int i = 0; i < userDefined.getInputs().size(); ++i) {
      // Every input but theBigOne is broadcast, with the given collation or an empty one. The input
      // at theBigOne is only converted to the ODPS convention and keeps its current traits.
      if (theBigOne != i) {
        newInputs.add(
            repartition(userDefined.getInput(i), OdpsRelDistributions.BROADCAST_DISTRIBUTED, relCollation1,
                                  false));
      } else {
        newInputs.add(convertRequired(userDefined.getInput(i), userDefined.getInput(i).getTraitSet().replace(OdpsRel.CONVENTION)));
      }
    }
    // theBigOne is also passed to the physical join, which receives the inputs in their original
    // order.
    return new OdpsPhysicalUserDefinedHashJoin(userDefined.getCluster(), traitSet, 0, leftJoinKeys,
                                                      joinItems, theBigOne, newInputs,
                                                      userDefined.getRowType());
  }
}
