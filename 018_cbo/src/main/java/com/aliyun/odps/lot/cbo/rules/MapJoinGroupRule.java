/*
 * Merges a MapJoin whose left input is already an OdpsMultiMapJoin into one wider
 * OdpsMultiMapJoin, adding the right input as a new join item. onMatch hands the matched join and
 * its two inputs to combine. combine splits the join condition, then asks canCombine whether the
 * left child's inputs and items may be taken over, and otherwise keeps the left node as one input.
 * The prime value of the join and of the left child decides whether flattening goes ahead and
 * which input index becomes the result's prime. canCombine refuses in three cases: an equality key
 * that needs rewrite spans several child inputs, the child already has the configured maximum of
 * inputs, or a null-generating child item would sit under a RIGHT join.
 */
package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.rel.OdpsSemiJoinType;
import com.aliyun.odps.lot.cbo.rel.core.MapJoin;
import com.aliyun.odps.lot.cbo.rel.core.OdpsJoinInfo;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsJoinItem;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsMultiJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsMultiMapJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.JoinInfo;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.util.ImmutableBitSet;

/**
 * Groups a MapJoin and its input multi map join into a single multi map join.
 */
public class MapJoinGroupRule extends OdpsRelOptRule {

  public static final MapJoinGroupRule INSTANCE = new MapJoinGroupRule();

  public MapJoinGroupRule() {
    // The operands accept any two children. The left child's type is checked only in canCombine,
    // so joins that cannot absorb still fire and become a two-input multi map join.
    super(operand(MapJoin.class,
        operand(RelNode.class, any()),
        operand(RelNode.class, any())));
  }

  /**
   * J = (JOIN L R)
   * MULTIJOIN = MULTIJOIN L i1 i2
   *
   */
  @Override
  public void onMatch(RelOptRuleCall call) {
    MapJoin join = call.rel(0);
    RelNode left = call.rel(1);
    RelNode right = call.rel(2);

    OdpsMultiJoin node = combine(join, left, right);

    call.transformTo(node);
  }

  /**
   * not call this function if join prime = -1
   */
  private int getNewPrime(int joinPrime, OdpsMultiMapJoin leftChild) {
    int leftChildPrime = leftChild.getPrime();
    if (joinPrime == 0) {
      return leftChildPrime;
    }
    if (joinPrime == 1 && leftChildPrime == -1) {
      return leftChild.getInputs().size();
    }

    return -1;
  }

  private OdpsMultiJoin
  combine(MapJoin join, RelNode left, RelNode right) {
    List<RelNode> newInputs = Lists.newArrayList();
    List<OdpsJoinItem> joinItems = Lists.newArrayList();
    List<RexNode> leftMostParentHashKeys;
    int joinPrime = join.getPrime();
    // The join's own prime is the default; it stays when the left node is kept whole.
    int prime = joinPrime;

    JoinInfo info = OdpsJoinInfo.of(left, right, join.getCondition());
      OdpsRelOptUtils.JoinConditionSplitRes res = OdpsRelOptUtils.analyzeJoinCondition(
          left, right, join.getCondition(), info, join.getJoinType(), true, true, true);

    if (canCombine(left, join, res)) {

      OdpsMultiMapJoin child = (OdpsMultiMapJoin) left;
      // With no prime on the join, the child is flattened and its prime carries over unchanged.
      if (joinPrime == -1) {
        leftMostParentHashKeys = child.getLeftMostParentJoinKeys();
        newInputs.addAll(child.getInputs());
        joinItems.addAll(child.getJoinItems());
        prime = child.getPrime();
      } else {
        int newPrime = getNewPrime(joinPrime, child);
        if (newPrime != -1) {
          leftMostParentHashKeys = child.getLeftMostParentJoinKeys();
          newInputs.addAll(child.getInputs());
          joinItems.addAll(child.getJoinItems());
          prime = newPrime;
        } else {
          // Flattening is refused because of a prime conflict, so the child stays a single input
          // and the left keys come from this join's condition.
          newInputs.add(left);
          leftMostParentHashKeys = res.getLeftJoinKeys();
        }

      }

    } else {
      newInputs.add(left);
      leftMostParentHashKeys = res.getLeftJoinKeys();
    }

    // This is the index the right input will take, because it is appended only after the item is
    // built.
    int i = newInputs.size();
    int shift = left.getRowType().getFieldCount();

    // RexUtil.shift adds the left field count to each input ref, so the right filter indexes the
    // joined row. With 4 left fields, $0 becomes $4.
    List<RexNode> newRightPred = Lists.newArrayList(RexUtil.shift(res.getRightFilter(), shift));

    OdpsJoinItem newJoinItem = new OdpsJoinItem(i, join.getJoinType(), join.getCondition(),
                                   res.getEqualExprs(),
                                   res.getLeftFilter(),
                                   newRightPred,
                                   res.getNonEqualExprs(), res.getRightJoinKeys(), null);

    joinItems.add(newJoinItem);

    newInputs.add(right);

    // The original join's row type is reused, so the replacement keeps the same output fields.
    return OdpsMultiMapJoin.create(leftMostParentHashKeys,
        joinItems,
        newInputs,
        join.getRowType(),
        prime);
  }

  /**
   * Returns true when the key's bits partly overlap an input range, meaning the intersection is
   * nonempty but smaller than the key. With ranges [0,3) and [3,5) and key {2,3}, the first
   * intersection is {2}, size 1 against 2, so the result is true. A key wholly inside one input,
   * or outside all of them, gives false.
   */
  private boolean isJoinKeyIncludingMultiInputs(List<ImmutableBitSet> inputsBitset, ImmutableBitSet joinKey) {
    for (ImmutableBitSet i : inputsBitset) {
      ImmutableBitSet t = i.intersect(joinKey);
      if (t.cardinality() != 0 && t.cardinality() != joinKey.cardinality()) {
        return true;
      }
    }
    return false;
  }

  private boolean isJoinKeyIncludingMultiInputs(OdpsMultiMapJoin multiMapJoin,
      OdpsRelOptUtils.JoinConditionSplitRes res) {
    List<ImmutableBitSet> inputsBitset = Lists.newArrayList();
    Integer s = 0;
    List<Integer> offsets = OdpsRelOptUtils.getOffsets(multiMapJoin);
    // Turns the cumulative offsets into one half-open bit range per child input, [previous offset,
    // offset).
    for (int i = 0; i < offsets.size(); i++) {
      inputsBitset.add(ImmutableBitSet.range(s, offsets.get(i)));
      s = offsets.get(i);
    }

    // Only equality sides for which JoinRewriter.needRewrite holds are tested.
    for (OdpsJoinItem.EqualExprs equalExprs : res.getEqualExprs()) {
      if (JoinRewriter.needRewrite(equalExprs.getLeftReference())
          && isJoinKeyIncludingMultiInputs(inputsBitset, RelOptUtil.InputFinder.bits(equalExprs.getLeftReference()))
          || JoinRewriter.needRewrite(equalExprs.getRightReference())
          && isJoinKeyIncludingMultiInputs(inputsBitset, RelOptUtil.InputFinder.bits(equalExprs.getLeftReference()))) {
        return true;
      }
    }

    return false;
  }

  private boolean canCombine(RelNode left, MapJoin join, OdpsRelOptUtils.JoinConditionSplitRes res) {
    if (!(left instanceof OdpsMultiMapJoin)) {
      return false;
    }

    OdpsMultiMapJoin multiMapJoin = (OdpsMultiMapJoin)left;
    if (isJoinKeyIncludingMultiInputs(multiMapJoin, res)) {
      return false;
    }

    OdpsRelContext ctx = OdpsRelContext.getInstance(left.getCluster());
    // The cap defaults to 16 inputs when the config key is absent.
    int maxGroupWays = ctx.getConfig().getInteger("odps.optimizer.cbo.join.group.max", 16);
    if (left.getInputs().size() >= maxGroupWays) {
      return false;
    }
    // Set when any child item is a LEFT join, or an INNER join whose semi type is LEFT or
    // ANTILEFT.
    boolean nullGenerating = false;
    for (OdpsJoinItem i : multiMapJoin.getJoinItems()) {
      JoinRelType t = i.getJoinType();

      switch (t) {
        case FULL:
          assert false : "Unexpected full map join.";
          break;
        case LEFT:
          nullGenerating = true;
          break;
        case INNER:
          if (i.getSemiJoinType() == OdpsSemiJoinType.LEFT || i.getSemiJoinType() == OdpsSemiJoinType.ANTILEFT) {
            nullGenerating = true;
          }
          break;
        default:
          break;
      }
    }

    if (nullGenerating && join.getJoinType() == JoinRelType.RIGHT) {
      return false;
    }

    return true;
  }
}
