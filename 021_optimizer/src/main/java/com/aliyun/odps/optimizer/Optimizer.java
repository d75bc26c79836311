/*
 * Optimizer takes its PlannerContext through set, turns a plan into a Pot execution plan, and
 * reports progress to registered listeners.
 */
package com.aliyun.odps.optimizer;

import alsario.odps.pot.Pot;

import java.util.function.BiFunction;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.tools.FrameworkConfig;

public interface Optimizer extends Configurable<PlannerContext> {

  Pot.ExecutionPlan optimize(BiFunction<FrameworkConfig, RelOptCluster, RelNode> validateFn);

  void registerListener(OptimizerListener l);

}
