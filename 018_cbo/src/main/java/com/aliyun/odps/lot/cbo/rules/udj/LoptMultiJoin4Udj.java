package com.aliyun.odps.lot.cbo.rules.udj;

import com.aliyun.odps.lot.cbo.rel.odps.LogicalUserDefinedMultiJoin;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.util.ImmutableBitSet;

/**
 * The factors (inputs) of a user-defined multi join, where each starts in the joined row, and the
 * conjuncts of its join filter with the factors they read; the user-defined join counterpart of
 * Calcite's LoptMultiJoin.
 */
public class LoptMultiJoin4Udj {

  private final LogicalUserDefinedMultiJoin multiJoin;
  private final List<RexNode> joinFilters;
  private final int[] joinStart;
  private final int totalFields;

  public LoptMultiJoin4Udj(LogicalUserDefinedMultiJoin multiJoin) {
    this.multiJoin = multiJoin;
    // With no join filter there are no conjuncts.
    this.joinFilters = multiJoin.getJoinFilter() == null
        ? new ArrayList<>() : RelOptUtil.conjunctions(multiJoin.getJoinFilter());
    List<RelNode> inputs = multiJoin.getInputs();
    // joinStart[i] is where input i starts in the joined row. Example: inputs of 3, 2 and 4 fields
    // start at 0, 3 and 5, for 9 fields in total.
    this.joinStart = new int[inputs.size()];
    int start = 0;
    for (int i = 0; i < inputs.size(); i++) {
      joinStart[i] = start;
      start += inputs.get(i).getRowType().getFieldCount();
    }
    this.totalFields = start;
  }

  public int getNumJoinFactors() {
    return multiJoin.getInputs().size();
  }

  public RelNode getJoinFactor(int factIdx) {
    return multiJoin.getInputs().get(factIdx);
  }

  public int getNumFieldsInJoinFactor(int factIdx) {
    return getJoinFactor(factIdx).getRowType().getFieldCount();
  }

  public int getNumTotalFields() {
    return totalFields;
  }

  public List<RexNode> getJoinFilters() {
    return joinFilters;
  }

  /**
   * The factors the filter reads; with setFields the fields it reads instead, numbered in the
   * joined row.
   */
  public ImmutableBitSet getJoinFilterFactorBitmap(RexNode joinFilter, boolean setFields) {
    ImmutableBitSet fields = RelOptUtil.InputFinder.bits(joinFilter);
    if (setFields) {
      return fields;
    }
    ImmutableBitSet.Builder factors = ImmutableBitSet.builder();
    for (int field : fields) {
      // The scan runs down to the last input starting at or before the field, so field 6 above
      // maps to factor 2. An input with no fields shares its start with the next one, and the
      // later input wins.
      int factor = joinStart.length - 1;
      while (joinStart[factor] > field) {
        factor--;
      }
      factors.set(factor);
    }
    return factors.build();
  }
}
