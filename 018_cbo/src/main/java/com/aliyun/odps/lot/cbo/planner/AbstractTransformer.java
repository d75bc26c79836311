/*
 * Runs a Calcite planner over a plan and logs the plan it picks along with the planner metrics.
 * Subclasses supply or swap the planner, and may adjust the input before calling transform. If the
 * input is a Volcano subset that already has a best member, the cheapest plan is pulled out of it
 * directly. Otherwise the input becomes the planner root and a full search runs.
 */
package com.aliyun.odps.lot.cbo.planner;

import com.aliyun.odps.lot.cbo.OdpsRelContext;

import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.plan.volcano.PlannerMetricsListener;
import org.apache.calcite.plan.volcano.RelSubset;
import org.apache.calcite.plan.volcano.VolcanoPlanner;
import org.apache.calcite.plan.volcano.VolcanoPlannerUtil;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.sql.SqlExplainLevel;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractTransformer implements Transformer {
  private static final Log LOG = LogFactory.getLog(AbstractTransformer.class);

  protected RelOptPlanner planner;

  public AbstractTransformer(RelOptPlanner planner) {
    this.planner = planner;
  }

  protected void setPlanner(RelOptPlanner planner) {
    this.planner = planner;
  }

  @Override
  public RelNode transform(RelNode orig) {
    LOG.info(getClass().getSimpleName() + " begin");
    RelNode opt;

    // A subset with a best member has already been costed, so the search is skipped. The assert
    // ties this path to a VolcanoPlanner, which the cast needs.
    if (orig instanceof RelSubset && ((RelSubset) orig).getBest() != null) {
      assert (planner instanceof VolcanoPlanner);
      opt = VolcanoPlannerUtil.buildCheapestPlan((VolcanoPlanner)planner,
          (RelSubset) orig);
    } else {
      // setRoot must come before findBestExp, because the search starts from that root.
      planner.setRoot(orig);
      opt = planner.findBestExp();
    }

    log(opt, SqlExplainLevel.ALL_ATTRIBUTES);
    return opt;
  }

  public void log(RelNode opt, SqlExplainLevel level) {
    // The metrics listener comes from the context bound to the result's cluster, so opt must
    // belong to a cluster that has an OdpsRelContext.
    OdpsRelContext ctx = OdpsRelContext.getInstance(opt.getCluster());
    PlannerMetricsListener listener = ctx.getListener();
    LOG.info("Plan of " + getClass().getSimpleName());
    LOG.info(System.lineSeparator() + RelOptUtil.toString(opt, level));
    LOG.info(listener.report());
  }
}
