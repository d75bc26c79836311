/*
 * Builds hep and volcano planners that share one Calcite context holding the OdpsRelContext,
 * chained after the FrameworkConfig context when one is given. Before returning, each planner gets
 * the same three trait defs, the context's executor and its metrics listener.
 */
package com.aliyun.odps.lot.cbo.planner;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.expr.OdpsExecutorImpl;

import org.apache.calcite.plan.Context;
import org.apache.calcite.plan.Contexts;
import org.apache.calcite.plan.ConventionTraitDef;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.hep.HepProgram;
import org.apache.calcite.plan.volcano.PlannerMetricsListener;
import org.apache.calcite.rel.RelCollationTraitDef;
import org.apache.calcite.rel.RelDistributionTraitDef;
import org.apache.calcite.tools.FrameworkConfig;

/**
 * hepPlanner / volcanoPlanner factory
 *
 */
public class PlannerFactory {

  private final Context context;

  /**
   * Creates a PlanningFactory.
   * Init with FrameworkConfig and OdpsRelContext.
   *
   * @param config config
   */
  public PlannerFactory(FrameworkConfig config, OdpsRelContext odpsRelContext) {
    // In the chain the config's context is asked first, so it wins an unwrap for any class it can
    // supply.
    Context context = Contexts.of(odpsRelContext);
    if (config.getContext() != null) {
      context = Contexts.chain(config.getContext(), context);
    }

    this.context = context;
  }

  /**
   * Creates a PlanningFactory.
   * Init with OdpsRelContext.
   */
  public PlannerFactory(OdpsRelContext odpsRelContext) {
    Context context = Contexts.of(odpsRelContext);

    this.context = context;
  }

  /**
   * Create odps hepplanner.
   *
   * @param program program
   */
  public RelOptPlanner createHepPlanner(HepProgram program) {
    OdpsHepPlanner planner = new OdpsHepPlanner(program, context);
    return postProcess(planner);
  }

  /**
   * Create odps volcanoplanner.
   */
  public RelOptPlanner createVolcanoPlanner() {
    OdpsVolcanoPlanner planner = new OdpsVolcanoPlanner(context);
    return postProcess(planner);
  }

  /**
   * Trait defs are added in the order convention, collation, distribution; the unwrap below
   * succeeds because both constructors put an OdpsRelContext in the chain.
   */
  private RelOptPlanner postProcess(RelOptPlanner planner) {
    planner.addRelTraitDef(ConventionTraitDef.INSTANCE);
    planner.addRelTraitDef(RelCollationTraitDef.INSTANCE);
    planner.addRelTraitDef(RelDistributionTraitDef.INSTANCE);

    OdpsRelContext odpsRelContext = context.unwrap(OdpsRelContext.class);
    PlannerMetricsListener listener = odpsRelContext.getListener();
    planner.setExecutor(OdpsExecutorImpl.instance(odpsRelContext));
    planner.addListener(listener);
    return planner;
  }

}
