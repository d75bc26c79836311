package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.lot.cbo.rel.OdpsRelFactories;

import org.apache.calcite.rel.rules.ProjectSetOpTransposeRule;
import org.apache.calcite.rel.rules.PushProjector;

/**
 * Pushes a project below a set operation, building with the ODPS logical factories.
 */
public class OdpsProjectSetOpTransposeRule extends ProjectSetOpTransposeRule {

  public static final OdpsProjectSetOpTransposeRule INSTANCE = new OdpsProjectSetOpTransposeRule();

  private OdpsProjectSetOpTransposeRule() {
    // FALSE: no expression qualifies as one to preserve when the project is pushed; new nodes come
    // from the ODPS logical builder.
    super(PushProjector.ExprCondition.FALSE, OdpsRelFactories.LOGICAL_BUILDER);
  }
}
