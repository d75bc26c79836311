/*
 * Receives callbacks from an optimizer; every method has an empty default, so implementers
 * override only the stages they need.
 */
package com.aliyun.odps.optimizer;

import alsario.odps.pot.Pot;

import org.apache.calcite.rel.RelNode;

public interface OptimizerListener {

  default void onBegin(RelNode input) {
  }

  default void onPreProcess(RelNode input) {

  }

  default void onOptimize(RelNode bestPlan) {

  }

  default void onPostProcess(RelNode output) {

  }

  default void onPotConvert(Pot.ExecutionPlan pot) {

  }

}
