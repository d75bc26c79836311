/*
 * Represents a two-input join that records, by index, which side is the prime input, and shows
 * that index as prime in the plan output.
 */
package com.aliyun.odps.lot.cbo.rel.core;

import com.aliyun.odps.lot.cbo.rel.OdpsJoin;

import java.util.Set;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelWriter;
import org.apache.calcite.rel.core.CorrelationId;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rex.RexNode;

/**
 * Two-input join with a prime (main stream) side.
 */
public abstract class MapJoin extends OdpsJoin {

  protected final int prime; // index of the prime input

  protected MapJoin(RelOptCluster cluster,
                    RelTraitSet traits,
                    RelNode left,
                    RelNode right,
                    RexNode condition,
                    JoinRelType joinType,
                    Set<CorrelationId> variablesSet,
                    int prime) {
    // OdpsJoin takes variablesSet before joinType, the reverse of this constructor's own parameter
    // order.
    super(cluster, traits, left, right, condition, variablesSet, joinType);
    this.prime = prime;
  }

  @Override
  public RelWriter explainTerms(RelWriter pw) {
    return super.explainTerms(pw).item("prime", prime);
  }

  /**
   * Returns the index, not the input node itself.
   */
  public int getPrime() {
    return prime;
  }

}
