package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.lot.cbo.rel.OdpsRelFactories;
import com.aliyun.odps.lot.cbo.rel.logical.OdpsLogicalAggregate;

import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.rules.FilterAggregateTransposeRule;

/**
 * Pushes the conditions of a filter that only read group keys below an ODPS logical aggregate.
 */
public class OdpsFilterAggregateTransposeRule extends FilterAggregateTransposeRule {

  public static final OdpsFilterAggregateTransposeRule INSTANCE =
      new OdpsFilterAggregateTransposeRule();

  private OdpsFilterAggregateTransposeRule() {
    // Any filter class may sit on top, but only an ODPS logical aggregate below; the filter pushed
    // down and the aggregate are rebuilt through the ODPS logical factories.
    super(Filter.class, OdpsRelFactories.LOGICAL_BUILDER, OdpsLogicalAggregate.class);
  }
}
