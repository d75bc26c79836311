package org.apache.calcite.rex;

import org.apache.calcite.plan.RelOptPredicateList;

/**
 * The expression simplifier the optimizer's rules and executor use.
 */
public class OdpsRexSimplify extends RexSimplify {

  public OdpsRexSimplify(RexBuilder rexBuilder, RelOptPredicateList predicates,
      boolean unknownAsFalse, RexExecutor executor) {
    super(rexBuilder, predicates, unknownAsFalse, executor);
  }
}
