/*
 * Turns a logical user-defined join into physical join nodes. The join condition is split as an
 * inner join and must consist only of equalities between left and right columns; anything else
 * aborts the rule. One join item is built from those equalities. When the configuration enables
 * it, a broadcast hash join is offered, either because of a map-join hint or because the smaller
 * input fits the auto map-join memory threshold. A merge join with both inputs repartitioned on
 * the join keys is then always offered as well.
 */
package com.aliyun.odps.lot.cbo.rel.odps;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.rel.core.UserDefineJoinInfo;
import com.aliyun.odps.lot.cbo.rel.core.UserDefinedJoin;
import com.aliyun.odps.lot.cbo.rel.metadata.OdpsRelMdUtils;
import com.aliyun.odps.lot.cbo.rules.OdpsRelOptRule;
import com.aliyun.odps.lot.cbo.rules.PartitionedJoinRule;
import com.aliyun.odps.lot.cbo.trait.OdpsRelCollations;
import com.aliyun.odps.lot.cbo.trait.OdpsRelDistributions;
import com.aliyun.odps.optimizer.OptimizerConfig;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.JoinInfo;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rex.RexNode;

public class UserDefinedJoinRule extends OdpsRelOptRule {

  /**
   * Single instance; the constructor is private.
   */
  public static final UserDefinedJoinRule INSTANCE = new UserDefinedJoinRule();

  private UserDefinedJoinRule() {
    // Matches every UserDefinedJoin in the NONE convention, with no further predicate.
    super(operandJ(
        UserDefinedJoin.class,
        Convention.NONE,
        node -> true,
        any()),
        "OdpsPhysicalUserDefineJoinRule");
  }

  @Override
  public void onMatch(RelOptRuleCall call) {
    UserDefinedJoin userDefinedJoin = call.rel(0);
    // Output traits: any distribution, empty collation, physical convention.
    RelTraitSet traitSet = userDefinedJoin
        .getTraitSet()
        .replace(OdpsRelDistributions.ANY)
        .replace(OdpsRelCollations.EMPTY)
        .replace(OdpsRel.CONVENTION);

    RelNode left = userDefinedJoin.getLeft();
    RelNode right = userDefinedJoin.getRight();
    RexNode condition = userDefinedJoin.getCondition();
    JoinInfo info = JoinInfo.of(left, right, condition);
    OdpsRelOptUtils.JoinConditionSplitRes splitOnCodition =
        OdpsRelOptUtils.analyzeJoinCondition(left, right, condition, info, JoinRelType.INNER, true, true, true);
    // A one-sided filter or a non-equality expression has no place in the join item, so such joins
    // are rejected instead of being converted.
    if (!splitOnCodition.getLeftFilter().isEmpty()
        || !splitOnCodition.getRightFilter().isEmpty()
        || !splitOnCodition.getNonEqualExprs().isEmpty()) {
      throw new RuntimeException("Not supported user define join" + userDefinedJoin);
    }

    List<RexNode> leftJoinKeys = Lists.newArrayList();
    List<RexNode> rigthJoinKeys = Lists.newArrayList();
    // Left and right keys are collected in the same order, so position i in each list forms one
    // equality pair.
    for (OdpsJoinItem.EqualExprs e : splitOnCodition.getEqualExprs()) {
      leftJoinKeys.add(e.getLeftReference());
      rigthJoinKeys.add(e.getRightReference());
    }

    // The right keys become the item's join keys, and the other expression lists stay empty
    // because the check above allows nothing else.
    OdpsJoinItem joinItem = new OdpsJoinItem(
        1,
        JoinRelType.INNER,
        userDefinedJoin.getCondition(),
        splitOnCodition.getEqualExprs(),
        ImmutableList.of(),
        ImmutableList.of(),
        ImmutableList.of(),
        rigthJoinKeys,
        null,
        userDefinedJoin.getUserDefineJoinInfo());

    List<OdpsJoinItem> joinItems = Lists.newArrayList();
    joinItems.add(joinItem);

    UserDefineJoinInfo userDefineJoinInfo = userDefinedJoin.getUserDefineJoinInfo();
    RelCollation leftCollation = null;
    RelCollation rightCollation = null;
    if (userDefineJoinInfo.getLeftCollation() != null) {
      leftCollation = userDefineJoinInfo.getLeftCollation();
    }
    if (userDefineJoinInfo.getRightCollation() != null) {
      rightCollation = userDefineJoinInfo.getRightCollation();
    }
    // The collation of the driving side is used; it stays null when that side has none.
    RelCollation relCollation = userDefineJoinInfo.isLeftDrive() ? leftCollation: rightCollation;
    OptimizerConfig config = OdpsRelContext.getInstance(userDefinedJoin.getCluster()).getConfig();
    // Hash join is off unless the configuration sets it to true.
    boolean enableHashJoin = config.getBool("odps.optimizer.udj.enable.hash.join", false);
    if (enableHashJoin) {
      if (userDefineJoinInfo.hasMapJoinHint()) {
        // With the hint, the driving side is broadcast: a left-driven join keeps the right side as
        // the big input and broadcasts the left with its collation.
        int theBigOne = userDefineJoinInfo.isLeftDrive() ?
            MULTI_JOIN_RIGHT: MULTI_JOIN_LEFT;
        RelNode node = createHashJoin(theBigOne, userDefinedJoin, leftJoinKeys, joinItems, relCollation);
        call.transformTo(node);
      } else {
        // Example: threshold 512, left 100, right 2000. The minimum, 100, is at most 512 and left
        // <= right, so the right is the big side and the left is broadcast with the left
        // collation. Equal sizes also make the right the big side.
        double memThreshold = config.getAutoMapjoinMemoryThreshold();
        List<Double> allJoinParentSize = OdpsRelMdUtils.getSize(userDefinedJoin.getInputs());
        double leftSize = allJoinParentSize.get(MULTI_JOIN_LEFT);
        double rightSize = allJoinParentSize.get(MULTI_JOIN_RIGHT);
        double minSize = Math.min(leftSize, rightSize);
        if (minSize <= memThreshold) {
          int theBigOne = leftSize <= rightSize ?
              MULTI_JOIN_RIGHT: MULTI_JOIN_LEFT;
          RelNode node = createHashJoin(theBigOne, userDefinedJoin, leftJoinKeys, joinItems,
              theBigOne == MULTI_JOIN_RIGHT ? leftCollation : rightCollation);
          call.transformTo(node);
        }
      }
    }

    // Reached whether or not a hash join was registered, so the planner can compare both
    // alternatives.
    List<RelNode> newInputs = Lists.newArrayList();
    // The left input is partitioned on the left keys; the right input is partitioned on the join
    // item's keys, first passed through getRealInputRefList with the left field count.
    newInputs.add(PartitionedJoinRule.convertChild(userDefinedJoin.getLeft(), leftJoinKeys, true, false));
    List<RexNode> joinKeys =
        OdpsRelOptUtils.getRealInputRefList(
            joinItem.getJoinKeys(), userDefinedJoin.getLeft().getRowType().getFieldCount());
    newInputs.add(PartitionedJoinRule.convertChild(userDefinedJoin.getRight(), joinKeys, true, false));

    RelNode node = new OdpsPhysicalUserDefinedMergeJoin(
        userDefinedJoin.getCluster(),
        traitSet,
        0,
        leftJoinKeys,
        joinItems,
        newInputs,
        userDefinedJoin.getRowType());
    call.transformTo(node);
  }

  /**
   * Indexes into the join's inputs and into the size list from OdpsRelMdUtils.getSize: 0 is left,
   * 1 is right.
   */
  private static final int MULTI_JOIN_LEFT = 0;
  private static final int MULTI_JOIN_RIGHT = 1;
  private RelNode createHashJoin(
      int theBigOne,
      UserDefinedJoin userDefinedJoin,
      List<RexNode> leftJoinKeys,
      List<OdpsJoinItem> joinItems,
      RelCollation relCollation) {
    RelTraitSet traitSet = userDefinedJoin
        .getTraitSet()
        .replace(OdpsRelDistributions.ANY)
        .replace(OdpsRelCollations.EMPTY)
        .replace(OdpsRel.CONVENTION);

    // A missing collation becomes the empty collation for the broadcast side.
    RelCollation relCollation1 = OdpsRelCollations.EMPTY;
    if (relCollation != null) {
      relCollation1 = relCollation;
    }

    // the smaller input is broadcast, the bigger one keeps its own traits
    List<RelNode> newInputs = new ArrayList<>();
    if (theBigOne == MULTI_JOIN_RIGHT) {
      newInputs.add(OdpsRelOptRule.repartition(
          userDefinedJoin.getLeft(),
          OdpsRelDistributions.BROADCAST_DISTRIBUTED,
          relCollation1,
          false));
      newInputs.add(OdpsRelOptRule.convertRequired(
          userDefinedJoin.getRight(),
          userDefinedJoin.getRight().getTraitSet().replace(OdpsRel.CONVENTION)));
    } else {
      // Only the two index constants are valid here.
      assert theBigOne == MULTI_JOIN_LEFT;

      newInputs.add(OdpsRelOptRule.convertRequired(
          userDefinedJoin.getLeft(),
          userDefinedJoin.getLeft().getTraitSet().replace(OdpsRel.CONVENTION)));
      newInputs.add(OdpsRelOptRule.repartition(
          userDefinedJoin.getRight(),
          OdpsRelDistributions.BROADCAST_DISTRIBUTED,
          relCollation1,
          false));
    }

    // theBigOne is recorded on the node so that it knows which input was kept and which was
    // broadcast.
    return new OdpsPhysicalUserDefinedHashJoin(
        userDefinedJoin.getCluster(),
        traitSet,
        0,
        leftJoinKeys,
        joinItems,
        theBigOne,
        newInputs,
        userDefinedJoin.getRowType());
  }
}
