package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.rel.OdpsSemiJoinType;
import com.aliyun.odps.lot.cbo.rel.metadata.OdpsRelMdUtils;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsJoinItem;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsMultiJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsMultiMapJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalHashJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRel;
import com.aliyun.odps.lot.cbo.trait.OdpsRelDistributions;
import com.aliyun.odps.lot.cbo.utils.JoinUtil;
import com.aliyun.odps.optimizer.OptimizerConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.JoinRelType;

/**
 * Map (broadcast) joins: one input, the prime, is streamed and every other input is broadcast to
 * all its instances and held in memory. HINT takes the prime a MAPJOIN hint chose; AUTO takes the
 * largest input when the others together fit under the auto map join threshold; CONDITIONAL does
 * the same for sizes in the conditional map join range, where the choice is only a guess.
 */
public class BroadcastJoinRules {

  public static final BroadcastJoinRule HINT = new BroadcastJoinRule(Mode.HINT, "HintMapJoinRule");

  public static final BroadcastJoinRule AUTO = new BroadcastJoinRule(Mode.AUTO, "AutoMapJoinRule");

  public static final BroadcastJoinRule CONDITIONAL =
      new BroadcastJoinRule(Mode.CONDITIONAL, "ConditionalMapJoinRule");

  enum Mode { HINT, AUTO, CONDITIONAL }

  public static class BroadcastJoinRule extends OdpsRelOptRule {
    private final Mode mode;

    BroadcastJoinRule(Mode mode, String description) {
      // HINT matches only OdpsMultiMapJoin, and AUTO and CONDITIONAL only the other multi joins,
      // so a hinted join never gets a prime chosen by size.
      super(operandJ(OdpsMultiJoin.class, Convention.NONE,
          join -> (join instanceof OdpsMultiMapJoin) == (mode == Mode.HINT), any()),
          description);
      this.mode = mode;
    }

    /**
     * Whether the input at the position may be the streamed one: the null-generating side of an
     * outer join, and the right side of a semi join, must be broadcast; a full join has none.
     */
    static boolean canStream(OdpsMultiJoin join, int prime) {
      List<OdpsJoinItem> items = join.getJoinItems();
      for (int i = 0; i < items.size(); i++) {
        OdpsJoinItem item = items.get(i);
        // Item i joins input i + 1 to the inputs before it, so right is the position of that
        // item's right input.
        int right = i + 1;
        JoinRelType type = item.getJoinType();
        if (type == JoinRelType.FULL) {
          return false;
        }
        boolean semi = item.getSemiJoinType() == OdpsSemiJoinType.LEFT
            || item.getSemiJoinType() == OdpsSemiJoinType.ANTILEFT;
        if ((semi || type == JoinRelType.LEFT) && prime == right) {
          return false;
        }
        // A right join makes its left side null-generating, so the prime must be its right input.
        // Two right joins at items 0 and 1 would need prime 1 and prime 2 at once, so no prime
        // qualifies.
        if (type == JoinRelType.RIGHT && prime != right) {
          return false;
        }
      }
      return true;
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
      OdpsMultiJoin multiJoin = call.rel(0);
      RelNode topProject = null;
      RelNode topFilter = null;
      // The rewrite leaves a project over a new multi join; the map join is built under it and the
      // project is copied back on top.
      if (JoinRewriter.needRewrite(multiJoin)) {
        topProject = JoinRewriter.rewrite(multiJoin);
        multiJoin = (OdpsMultiJoin) topProject.getInput(0);
      }
      // Non-equal conditions come off as a filter above the join and are applied again over the
      // hash join.
      RelNode nonEqual = JoinUtil.extractJoinNonEqualFilter(multiJoin);
      if (nonEqual instanceof Filter) {
        topFilter = nonEqual;
        multiJoin = (OdpsMultiJoin) nonEqual.getInput(0);
      }
      int prime = choosePrime(multiJoin);
      // No input can stream: no transform is made.
      if (prime < 0) {
        return;
      }
      List<RelNode> inputs = new ArrayList<>();
      for (int i = 0; i < multiJoin.getInputs().size(); i++) {
        RelNode input = multiJoin.getInput(i);
        if (i == prime) {
          // The prime keeps whatever distribution it has; every other input must be broadcast, so
          // each prime instance holds all of it.
          inputs.add(convertRequired(input, input.getCluster().traitSetOf(OdpsRel.CONVENTION)));
        } else {
          inputs.add(convertRequired(input, input.getCluster().traitSetOf(OdpsRel.CONVENTION)
              .replace(OdpsRelDistributions.BROADCAST_DISTRIBUTED)));
        }
      }
      RelNode cur = OdpsPhysicalHashJoin.create(multiJoin.getLeftMostParentJoinKeys(),
          multiJoin.getJoinItems(), prime, inputs, multiJoin.getRowType());
      // Filter first, then project: the reverse of the order they were taken off, which rebuilds
      // the shape above the join.
      if (topFilter != null) {
        cur = topFilter.copy(topFilter.getTraitSet(), Collections.singletonList(cur));
      }
      if (topProject != null) {
        cur = topProject.copy(topProject.getTraitSet(), Collections.singletonList(cur));
      }
      call.transformTo(cur);
    }

    /** The streamed input, or -1 when this rule makes no map join. */
    private int choosePrime(OdpsMultiJoin multiJoin) {
      if (mode == Mode.HINT) {
        // A hinted prime is used only when the join types let it stream; otherwise no map join.
        int prime = ((OdpsMultiMapJoin) multiJoin).getPrime();
        return canStream(multiJoin, prime) ? prime : -1;
      }
      List<Double> sizes = OdpsRelMdUtils.getSize(multiJoin.getInputs());
      // The largest input is the prime, with ties going to the lowest index: sizes [10, 50, 50]
      // give prime 1.
      int prime = 0;
      for (int i = 1; i < sizes.size(); i++) {
        if (sizes.get(i) > sizes.get(prime)) {
          prime = i;
        }
      }
      // Only the largest input is tried; if it can't stream, no smaller one is considered.
      if (!canStream(multiJoin, prime)) {
        return -1;
      }
      // Sum of all sizes except the prime: sizes [10, 50, 5] give prime 1 and broadcast 15.
      double broadcast = 0;
      for (int i = 0; i < sizes.size(); i++) {
        broadcast += i == prime ? 0 : sizes.get(i);
      }
      OptimizerConfig config = OdpsRelContext.getInstance(multiJoin.getCluster()).getConfig();
      double auto = config.getAutoMapjoinMemoryThreshold();
      if (mode == Mode.AUTO) {
        // AUTO accepts sizes up to and including the auto threshold.
        return broadcast <= auto ? prime : -1;
      }
      // CONDITIONAL starts only above the auto threshold, so the two modes never take the same
      // join. Its range bounds are inclusive. With auto 512, min 256 and max 2048, a broadcast of
      // 1000 is conditional, and 300 is auto.
      return broadcast > auto && broadcast >= config.getConditionalMapjoinMemoryMin()
          && broadcast <= config.getConditionalMapjoinMemoryMax() ? prime : -1;
    }
  }
}
