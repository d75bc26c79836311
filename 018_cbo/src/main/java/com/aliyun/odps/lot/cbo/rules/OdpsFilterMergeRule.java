package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.lot.cbo.rel.OdpsRelFactories;

import org.apache.calcite.rel.rules.FilterMergeRule;

/**
 * FilterMergeRule that builds the merged filter with the ODPS logical factories.
 */
public class OdpsFilterMergeRule extends FilterMergeRule {

  public static final OdpsFilterMergeRule INSTANCE = new OdpsFilterMergeRule();

  private OdpsFilterMergeRule() {
    // The one instance; the merged filter comes from the ODPS logical builder, not Calcite's
    // default one.
    super(OdpsRelFactories.LOGICAL_BUILDER);
  }
}
