package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.lot.cbo.rel.OdpsRelFactories;
import com.aliyun.odps.lot.cbo.rel.logical.OdpsLogicalJoin;

import org.apache.calcite.rel.rules.JoinToMultiJoinRule;

/**
 * Flattens trees of ODPS logical joins into one multi join, whose inputs the join ordering rules
 * then put in order.
 */
public class OdpsJoinToMultiJoinRule extends JoinToMultiJoinRule {

  public static final OdpsJoinToMultiJoinRule INSTANCE = new OdpsJoinToMultiJoinRule();

  private OdpsJoinToMultiJoinRule() {
    // Only ODPS logical joins are flattened; the multi join is built through the ODPS logical
    // factories.
    super(OdpsLogicalJoin.class, OdpsRelFactories.LOGICAL_BUILDER);
  }
}
