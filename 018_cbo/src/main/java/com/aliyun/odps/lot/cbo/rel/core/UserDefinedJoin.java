package com.aliyun.odps.lot.cbo.rel.core;

import com.google.common.collect.ImmutableSet;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelWriter;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rex.RexNode;

/**
 * An inner equi-join whose rows are produced by user code, described by a UserDefineJoinInfo.
 */
public abstract class UserDefinedJoin extends Join {

  protected final UserDefineJoinInfo userDefineJoinInfo;

  protected UserDefinedJoin(RelOptCluster cluster, RelTraitSet traitSet, RelNode left,
                            RelNode right, RexNode condition,
                            UserDefineJoinInfo userDefineJoinInfo) {
    super(cluster, traitSet, left, right, condition, ImmutableSet.of(), JoinRelType.INNER);
    this.userDefineJoinInfo = userDefineJoinInfo;
  }

  public UserDefineJoinInfo getUserDefineJoinInfo() {
    return userDefineJoinInfo;
  }

  /**
   * Whether the output is the join layout of the inputs (left fields, then right fields), so
   * predicates on it may be pushed down into the inputs. A join that declares its own schema
   * does not allow that.
   */
  public boolean allowsPpdPassthrough() {
    return !userDefineJoinInfo.isSchemaFromSelf();
  }

  @Override
  public RelWriter explainTerms(RelWriter pw) {
    return super.explainTerms(pw).item("udj", userDefineJoinInfo);
  }
}
