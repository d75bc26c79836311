package com.aliyun.odps.lot.cbo.planner;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.cost.OdpsRelOptCostImpl;

import org.apache.calcite.plan.Context;
import org.apache.calcite.plan.volcano.VolcanoPlanner;
import org.apache.calcite.plan.volcano.VolcanoPlannerUtil;
import org.apache.calcite.rel.RelNode;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Odps customized {@link VolcanoPlanner}: costs are the engine's own, and the search stops with a
 * {@link TimeoutException} carrying the cheapest plan found so far once the optimizer's time is
 * up.
 */
public class OdpsVolcanoPlanner extends VolcanoPlanner {
  private static final Log LOG = LogFactory.getLog(OdpsVolcanoPlanner.class);

  private long lastReport = -1;

  public OdpsVolcanoPlanner(Context context) {
    super(new OdpsRelOptCostImpl.OdpsCostFactory(), context);
  }

  /** Called before every rule call. */
  @Override
  public void checkCancel() {
    // The planner's own cancel check still runs first.
    super.checkCancel();
    OdpsRelContext context = getContext().unwrap(OdpsRelContext.class);
    if (context == null || context.getTimer() == null) {
      return;
    }
    // The one-element array lets timedout hand back the time it read, which then drives the report
    // interval below.
    Long[] now = {0L};
    if (context.getTimer().timedout(now)) {
      String msg = String.format("The time has excceded %d millis",
          context.getTimer().getTimeoutMillis());
      // A plan can be built only once the root set has a best node; otherwise the exception
      // carries just the message.
      RelNode best = root != null && root.getBest() != null
          ? VolcanoPlannerUtil.buildCheapestPlan(this, root) : null;
      LOG.warn(msg);
      throw best == null ? new TimeoutException(msg) : new TimeoutException(best);
    }
    // The first call only records the time. Later the listener's report is logged once now has
    // moved more than 5000 past the last report, or has gone backwards.
    if (lastReport < 0) {
      lastReport = now[0];
    } else if (now[0] - lastReport < 0 || now[0] - lastReport > 5000) {
      LOG.info("report " + context.getListener().report());
      lastReport = now[0];
    }
  }
}
