package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.lot.cbo.rel.OdpsRelFactories;

import org.apache.calcite.rel.rules.ProjectMergeRule;

/**
 * ProjectMergeRule (identity projects are dropped too) that builds with the ODPS logical
 * factories.
 */
public class OdpsProjectMergeRule extends ProjectMergeRule {

  public static final OdpsProjectMergeRule INSTANCE = new OdpsProjectMergeRule();

  private OdpsProjectMergeRule() {
    // true is ProjectMergeRule's force flag; the merged project comes from the ODPS logical
    // builder.
    super(true, OdpsRelFactories.LOGICAL_BUILDER);
  }
}
