/*
 * Extends Calcite's HepPlanner with its own trait-def list, a recursive cost sum, a timeout check
 * and a cache that stops a rule firing twice on the same matched nodes. fireRule checks the cache
 * before delegating and records the pair only after the super call returns. checkCancel reads the
 * timer and listener of the OdpsRelContext for the root's cluster, so a root must be set before it
 * is called.
 */
package com.aliyun.odps.lot.cbo.planner;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.Context;
import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.ConventionTraitDef;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptCostImpl;
import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelTraitDef;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.plan.hep.HepPlanner;
import org.apache.calcite.plan.hep.HepProgram;
import org.apache.calcite.plan.volcano.RelSubset;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Odps customized {@link HepPlanner}.
 */

public class OdpsHepPlanner extends HepPlanner {
  private static final Log LOG = LogFactory.getLog(OdpsHepPlanner.class);
  /**
   * Keyed by the list of matched rels; as a HashMultimap it keeps each rule only once per key.
   */
  Multimap<List<RelNode>, RelOptRule> ruleApplyCache = HashMultimap.create();
  /**
   * Kept here instead of in the parent planner; emptyTraitSet adds each def's default in
   * registration order.
   */
  private final List<RelTraitDef> traitDefs = new ArrayList<RelTraitDef>();
  /**
   * Per-thread time of the last progress log, compared against the time the timer reports.
   */
  ThreadLocal<Long> lastTime = new ThreadLocal<>();

  public OdpsHepPlanner(HepProgram program, Context context) {
    // false keeps DAG mode, so equal subtrees may be shared, and the copy hook recomputes the
    // digest of each new rel.
    super(program, context, false, (rel, newRel) -> {
        newRel.recomputeDigest();
        return null;
      },
        RelOptCostImpl.FACTORY);
  }

  @Override
  public boolean addRelTraitDef(RelTraitDef relTraitDef) {
    // Returns true only for a def not already listed; a duplicate is not added and gives false.
    return !traitDefs.contains(relTraitDef)
        && traitDefs.add(relTraitDef);
  }

  @Override
  public RelTraitSet emptyTraitSet() {
    RelTraitSet traitSet = super.emptyTraitSet();
    for (RelTraitDef traitDef : traitDefs) {
      if (traitDef.multiple()) {
      }
      traitSet = traitSet.plus(traitDef.getDefault());
    }
    return traitSet;
  }

  public List<RelTraitDef> getRelTraitDefs() {
    return traitDefs;
  }

  // override getCost
  @Override
  public RelOptCost getCost(RelNode rel, RelMetadataQuery mq) {
    assert rel != null : "pre-condition: rel != null";

    if (rel instanceof RelSubset) {
      return super.getCost(rel, mq);
    }

    // Nodes in Convention.NONE get infinite cost, so any implemented alternative is cheaper.
    if (rel.getTraitSet().getTrait(ConventionTraitDef.INSTANCE)
        == Convention.NONE) {
      return costFactory.makeInfiniteCost();
    }

    // Cost of this RelNode.
    RelOptCost cost = mq.getNonCumulativeCost(rel);

    // a zero cost is replaced by a tiny cost
    if (!costFactory.makeZeroCost().isLt(cost)
        && cost.getCpu() == 0.0 && cost.getIo() == 0.0 && cost.getRows() == 0.0) {
      cost = costFactory.makeTinyCost();
    }

    // Cost of the whole plan tree.
    for (RelNode input : rel.getInputs()) {
      cost = cost.plus(getCost(input, mq));
    }

    return cost;
  }

  /**
   * Throws when the context timer reports a timeout. Otherwise it logs the listener report when
   * the time read into now is more than 5000 after lastTime or earlier than it, and then moves
   * lastTime to that time.
   */
  public void checkCancel() {
    if (lastTime.get() == null) {
      lastTime.set(System.currentTimeMillis());
    }
    Long[] now = {0L};
    OdpsRelContext context = OdpsRelContext.getInstance(getRoot().getCluster());
    if (context.getTimer().timedout(now)) {
      throw new TimeoutException(String
          .format("The time has excceded %d millis",
              context.getTimer().getTimeoutMillis()));
    }

    long delta = now[0] - lastTime.get();
    if (delta < 0 || delta > 5000) {
      LOG.info(String
          .format("delta %d, report %s",
              delta,
              context.getListener().report()));
      lastTime.set(now[0]);
    }
  }

  private boolean excludeRuleApply(RelOptRuleCall ruleCall) {
    for (RelOptRule rule : ruleApplyCache.get(ruleCall.getRelList())) {
      if (rule != null && rule == ruleCall.getRule()) {
        //isSolvedOrTransformed
        return true;
      }
    }
    return false;
  }

  private void cacheRuleApply(RelOptRuleCall ruleCall) {
    ruleApplyCache.put(ruleCall.getRelList(), ruleCall.getRule());
  }

  @Override
  protected void fireRule(RelOptRuleCall ruleCall) {
    // A rule already fired on an equal list of rels is skipped; a call that throws is not cached,
    // so it can fire again.
    if (excludeRuleApply(ruleCall)) {
      return;
    }
    super.fireRule(ruleCall);
    cacheRuleApply(ruleCall);
  }
}
