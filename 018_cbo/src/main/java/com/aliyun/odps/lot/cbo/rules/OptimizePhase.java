package com.aliyun.odps.lot.cbo.rules;

/**
 * The planning passes that rule sets are registered for (RuleCollection.RuleConfig); OPTIMIZE is
 * the cost-based search, which also gets every default rule.
 */
public enum OptimizePhase {
  /** Table scans of constant inputs turned into values. */
  TS2V,
  /** Transitive predicates inferred across joins. */
  TRANSITIVE,
  /** Predicate push-down. */
  SPD,
  /** Joins collected into multi-joins. */
  TOMULTIJOIN,
  /** User-defined joins collected into multi-joins. */
  TOUDJMULTIJOIN,
  /** First rewrite pass. */
  P1,
  /** Second rewrite pass. */
  P2,
  /** Column pruning. */
  CP,
  /** Cost-based optimization. */
  OPTIMIZE
}
