/*
 * Planner rule that turns an OdpsMultiJoin in Convention.NONE, when it is not already a HashJoin
 * or MergeJoin, into an OdpsPhysicalHashJoin. It fires when the inputs to be broadcast are
 * estimated to fit under the configured auto map-join memory threshold. Each input's size is
 * estimated as average row size times row count. The chosen big input is converted to
 * OdpsRel.CONVENTION, and every other input is wrapped by createSRAndSW with broadcast
 * distribution. When no case applies, the rule returns without transforming the node. The built
 * node is either rewritten by JoinRewriter or has its non-equal conditions extracted before
 * transformTo.
 */
package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.rel.OdpsRelCollations;
import com.aliyun.odps.lot.cbo.rel.OdpsRelDistributions;
import com.aliyun.odps.lot.cbo.rel.OdpsSemiJoinType;
import com.aliyun.odps.lot.cbo.rel.core.HashJoin;
import com.aliyun.odps.lot.cbo.rel.core.MergeJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsJoinItem;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsMultiJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalHashJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRel;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.aliyun.odps.lot.cbo.utils.JoinUtil;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.util.Util;

public class HashJoinRule extends OdpsRelOptRule {

  private static final int HASH_JOIN_LEFT = 0;
  private static final int HASH_JOIN_RIGHT = 1;

  public static final HashJoinRule INSTANCE = new HashJoinRule(OdpsMultiJoin.class);

  /**
   * Matches nodes of the given class in Convention.NONE with any inputs, excluding nodes that are
   * already HashJoin or MergeJoin instances.
   */
  public HashJoinRule(Class clazz) {
    super(
        operand(
            clazz,
            Convention.NONE,
            rel -> !((RelNode) rel instanceof HashJoin) && !((RelNode) rel instanceof MergeJoin),
            any()));
  }

  /**
   * When the forceSingletonMapJoin config is on, the input is first required to have singleton
   * distribution. It is then wrapped with broadcast distribution and an empty collation.
   */
  public static RelNode createSRAndSW(RelNode input) {
    if (OdpsRelContext.getInstance(input.getCluster())
        .getConfig()
        .forceSingletonMapJoin()) {
      input = convertRequired(input, OdpsRelDistributions.SINGLETON);
    }
    return OdpsRelOptUtils.createSRAndSW(input, OdpsRelDistributions.BROADCAST_DISTRIBUTED,
        OdpsRelCollations.EMPTY);
  }

  @Override public boolean matches(RelOptRuleCall call) {
    OdpsMultiJoin multiJoin = (OdpsMultiJoin) call.rel(0);
    // Only multi-joins with at most 8 inputs are considered; larger ones never reach onMatch.
    return multiJoin.getInputs().size() <= 8;
  }

  @Override public void onMatch(RelOptRuleCall call) {
    OdpsMultiJoin multiJoin = (OdpsMultiJoin) call.rel(0);

    double memThreshold =
        OdpsRelContext.getInstance(multiJoin.getCluster())
            .getConfig()
            .getAutoMapjoinMemoryThreshold();
    boolean canBuildMergeJoin = OdpsRelOptUtils
        .isMergeJoinApplicable(multiJoin.getJoinItems());

    // More than one join item means three or more inputs. This path needs keys for every item,
    // throws otherwise, and skips the node entirely if any item is not an inner join.
    if (multiJoin.getJoinItems().size() > 1) {
      if (!canBuildMergeJoin) {
        throw new RuntimeException("Not Supported Multi Join without any join keys");
      }
      if (hasOuterJoin(multiJoin)) {
        return;
      }

      List<Double> allJoinParentSize = getAllJoinParentSize(multiJoin.getInputs());
      // Ties keep the earliest index because getMaxIdx uses a strict comparison.
      int maxIdx = getMaxIdx(allJoinParentSize);
      double allSmallTableSize = 0;

      // Sums every input except the largest. For sizes [100, 500, 200], maxIdx is 1 and the sum is
      // 300, so a threshold of 400 builds the hash join and a threshold of 300 does not, because
      // the comparison is strict.
      for (int i = 0; i < allJoinParentSize.size(); i++) {
        if (i == maxIdx) {
          continue;
        }
        allSmallTableSize += allJoinParentSize.get(i);
      }

      if (allSmallTableSize < memThreshold) {
        List<RelNode> newInputs = Lists.newArrayList();
        RelNode joinLeftMostParent = multiJoin.getLeftMostParent();

        // The left-most parent stays un-broadcast only when it is the largest input; otherwise it
        // is broadcast like the other small inputs.
        if (maxIdx == multiJoin.getLeftMostParentPos()) {
          newInputs.add(convertRequired(joinLeftMostParent, joinLeftMostParent.getTraitSet().replace(OdpsRel.CONVENTION)));
        } else {
          RelNode broadcast = createSRAndSW(joinLeftMostParent);
          newInputs.add(broadcast);
        }

        for (int i = 0; i < multiJoin.getJoinItems().size(); i++) {
          OdpsJoinItem joinItem = multiJoin.getJoinItems().get(i);
          RelNode joinParent = multiJoin.getItemParent(joinItem);

          // Join item i is compared with input i + 1. In the example above, maxIdx 1 keeps item
          // 0's parent as the big side and broadcasts every other item's parent.
          if (maxIdx - 1 != i) {
            newInputs.add(createSRAndSW(joinParent));
          } else {
            newInputs.add(convertRequired(joinParent, joinParent.getTraitSet().replace(OdpsRel.CONVENTION)));
          }
        }

        OdpsPhysicalHashJoin node =
            OdpsPhysicalHashJoin.create(
                multiJoin.getLeftMostParentPos(),
                multiJoin.getLeftMostParentJoinKeys(),
                multiJoin.getJoinItems(),
                maxIdx,
                newInputs,
                multiJoin.getRowType());

        // Nodes that JoinRewriter flags are rebuilt by it. Otherwise only the non-equal join
        // conditions are pulled out of the hash join.
        if (JoinRewriter.needRewrite(node)) {
          call.transformTo(JoinRewriter.rewriteAndBuild(node, this));
        } else {
          call.transformTo(JoinUtil.extractJoinNonEqualFilter(node));
        }
      }
    } else {
      // Single-item path: index 0 is the left-most parent and index 1 is the one join item's
      // parent.
      List<Double> allJoinParentSize = getAllJoinParentSize(multiJoin.getInputs());
      double leftSize = allJoinParentSize.get(0);
      double rightSize = allJoinParentSize.get(1);
      double minSize = Math.min(leftSize, rightSize);
      OdpsJoinItem joinItem = multiJoin.getJoinItems().get(0);

      // When both sides exceed the threshold and a merge join is possible, this rule leaves the
      // node alone. For example, sizes 500 and 800 with a threshold of 400 return here.
      if (minSize > memThreshold && canBuildMergeJoin) {
        return;
      }

      JoinRelType type = joinItem.getJoinType();
      // theBigOne is the input kept un-broadcast (0 is left, 1 is right), and -1 means no side was
      // chosen by size. enforceBigOne is the fallback used only when a merge join cannot be built.
      int theBigOne = -1;
      int enforceBigOne = -1;

      // Left semi and anti-left joins can only broadcast the right input, so the left side is the
      // only possible big one.
      if (joinItem.getSemiJoinType() == OdpsSemiJoinType.LEFT
          || joinItem.getSemiJoinType() == OdpsSemiJoinType.ANTILEFT) {
        if (rightSize <= memThreshold) {
          theBigOne = 0;
        }
        if (!canBuildMergeJoin) {
          enforceBigOne = 0;
        }
      } else {
        switch (type) {
          case INNER:
            if (minSize <= memThreshold) {
              // The larger side is kept and the smaller one broadcast, and a tie keeps the right
              // side. For example, left 50 and right 80 with a threshold of 100 give theBigOne 1,
              // so the left side is broadcast.
              theBigOne = leftSize <= rightSize ? 1 : 0;
            } else if (!canBuildMergeJoin) {
              // Forced hash join without keys: the larger side is kept as the big one and the
              // smaller side is broadcast even though it is over the threshold.
              enforceBigOne = leftSize <= rightSize ? 1 : 0;
            }
            break;
          case LEFT:
            // A left outer join only ever broadcasts its right input.
            if (rightSize <= memThreshold) {
              theBigOne = 0;
            }
            if (!canBuildMergeJoin) {
              enforceBigOne = 0;
            }
            break;
          case RIGHT:
            // Mirror of LEFT: only the left input is broadcast, so the right side is big.
            if (leftSize <= memThreshold) {
              theBigOne = 1;
            }
            if (!canBuildMergeJoin) {
              enforceBigOne = 1;
            }
            break;
          case FULL:
            // A full outer join is never hash-joined here; without join keys it fails outright,
            // and otherwise the rule returns.
            if (!canBuildMergeJoin) {
              throw new RuntimeException("Full Outer Join not support no join keys");
            }
            return;
          default:
            throw new UnsupportedOperationException("Unsupported join type " + type);
        }
      }

      // No size-based choice was made. Every branch above that leaves both values at -1 has
      // canBuildMergeJoin true, so the rule returns; otherwise the enforced side is used and a
      // warning is logged.
      if (theBigOne == -1) {
        if (enforceBigOne == -1) {
          assert canBuildMergeJoin;
          return;
        } else {
          theBigOne = enforceBigOne;
          OdpsRelContext
              .getInstance(multiJoin.getCluster())
              .getLogger()
              .warn("HashJoin", "Enforce Hash Join because MergeJoin can't be build");
        }
      }

      List<RelNode> newInputs = Lists.newArrayList();
      RelNode joinLeftMostParent = multiJoin.getLeftMostParent();
      // Input 0 is the left-most parent and input 1 the item's parent; exactly one of them is
      // broadcast.
      if (theBigOne == 0) {
        newInputs.add(convertRequired(joinLeftMostParent, joinLeftMostParent.getTraitSet().replace(OdpsRel.CONVENTION)));
      } else {
        newInputs.add(createSRAndSW(joinLeftMostParent));
      }
      RelNode joinParent = multiJoin.getItemParent(joinItem);
      if (theBigOne == 1) {
        newInputs.add(convertRequired(joinParent, joinParent.getTraitSet().replace(OdpsRel.CONVENTION)));
      } else {
        newInputs.add(createSRAndSW(joinParent));
      }

      OdpsPhysicalHashJoin node =
          OdpsPhysicalHashJoin.create(
              multiJoin.getLeftMostParentPos(),
              multiJoin.getLeftMostParentJoinKeys(),
              multiJoin.getJoinItems(),
              theBigOne,
              newInputs,
              multiJoin.getRowType());

      if (JoinRewriter.needRewrite(node)) {
        call.transformTo(JoinRewriter.rewriteAndBuild(node, this));
      } else {
        call.transformTo(JoinUtil.extractJoinNonEqualFilter(node));
      }
    }
  }

  /**
   * Returns the first index of the largest value. An empty list throws IndexOutOfBoundsException.
   */
  public int getMaxIdx(List<Double> allJoinParentSize) {
    int index = 0;
    Double max = allJoinParentSize.get(index);

    for (int i = 1; i < allJoinParentSize.size(); i++) {
      if (max < allJoinParentSize.get(i)) {
        max = allJoinParentSize.get(i);
        index = i;
      }
    }

    return index;
  }

  public static List<Double> getAllJoinParentSize(List<RelNode> inputs) {
    List<Double> allJoinParentSize = Lists.newArrayList();
    RelMetadataQuery mq = RelMetadataQuery.instance();
    for (RelNode input : inputs) {
      // The row size defaults to 100 when unknown and is raised to at least 128. An average of 40
      // bytes over 1000 rows therefore counts as 128000.
      double joinParentSize =
          Math.max(Util.first(mq.getAverageRowSize(input), 100d), 128d)
              * mq.getRowCount(input);
      allJoinParentSize.add(joinParentSize);
    }

    return allJoinParentSize;
  }

  /**
   * Any join type other than INNER counts, so a single non-inner item disables the multi-way path
   * above.
   */
  public boolean hasOuterJoin(OdpsMultiJoin multiJoin) {
    for (OdpsJoinItem joinItem : multiJoin.getJoinItems()) {
      if (joinItem.getJoinType() != JoinRelType.INNER) {
        return true;
      }
    }
    return false;
  }
}
