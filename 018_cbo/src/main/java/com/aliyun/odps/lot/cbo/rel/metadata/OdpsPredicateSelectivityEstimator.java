package com.aliyun.odps.lot.cbo.rel.metadata;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.metadata.RelMdUtil;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.util.ImmutableBitSet;

/**
 * Estimates the fraction of rows a predicate keeps. AND multiplies, OR adds the parts not yet
 * kept, NOT takes the rest. With a node and a metadata query, "column = constant" keeps one of the
 * column's distinct values; other terms take Calcite's guesses.
 */
public class OdpsPredicateSelectivityEstimator {

  private OdpsPredicateSelectivityEstimator() {
  }

  /**
   * @param predicate the condition, null means keep all rows
   * @param rel       the node whose columns the predicate references, or null for a pure guess
   * @param mq        metadata query used with rel, or null
   */
  public static double estimateSelectivity(RexNode predicate, RelNode rel, RelMetadataQuery mq) {
    // No predicate keeps all rows.
    if (predicate == null || predicate.isAlwaysTrue()) {
      return 1.0;
    }
    if (predicate.isAlwaysFalse()) {
      return 0.0;
    }
    if (!(predicate instanceof RexCall)) {
      return RelMdUtil.guessSelectivity(predicate);
    }
    RexCall call = (RexCall) predicate;
    switch (call.getKind()) {
      case AND: {
        // AND takes its operands as independent: 0.5 and 0.2 give 0.1. An empty AND keeps all
        // rows.
        double s = 1.0;
        for (RexNode op : call.getOperands()) {
          s *= estimateSelectivity(op, rel, mq);
        }
        return s;
      }
      case OR: {
        // Each operand keeps its share of the rows not yet kept: 0.5 and 0.5 give 0.5 + 0.5 × 0.5
        // = 0.75.
        double s = 0.0;
        for (RexNode op : call.getOperands()) {
          s += (1.0 - s) * estimateSelectivity(op, rel, mq);
        }
        // Keeps the result within 1.0 whatever the operand estimates are.
        return Math.min(s, 1.0);
      }
      case NOT:
        // Only the first operand is read: NOT of 0.25 gives 0.75.
        return 1.0 - estimateSelectivity(call.getOperands().get(0), rel, mq);
      case EQUALS: {
        Double ndv = equalityNdv(call, rel, mq);
        // An unknown count or one below 1 falls back to the guess; 20 distinct values give 1 / 20
        // = 0.05.
        if (ndv != null && ndv >= 1.0) {
          return 1.0 / ndv;
        }
        return RelMdUtil.guessSelectivity(predicate);
      }
      default:
        return RelMdUtil.guessSelectivity(predicate);
    }
  }

  /** Distinct values of the column in "column = literal" (either side), when known. */
  private static Double equalityNdv(RexCall call, RelNode rel, RelMetadataQuery mq) {
    if (rel == null || mq == null || call.getOperands().size() != 2) {
      return null;
    }
    RexNode left = call.getOperands().get(0);
    RexNode right = call.getOperands().get(1);
    RexInputRef ref = null;
    // Only a column against a literal qualifies; column against column or against an expression
    // gets no count.
    if (left instanceof RexInputRef && right instanceof RexLiteral) {
      ref = (RexInputRef) left;
    } else if (right instanceof RexInputRef && left instanceof RexLiteral) {
      ref = (RexInputRef) right;
    }
    // A reference past the node's fields is not a column of rel, so no count is asked for.
    if (ref == null || ref.getIndex() >= rel.getRowType().getFieldCount()) {
      return null;
    }
    // May be null when the metadata does not know; the caller then guesses.
    return mq.getDistinctRowCount(rel, ImmutableBitSet.of(ref.getIndex()), null);
  }
}
