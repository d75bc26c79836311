package com.aliyun.odps.lot.cbo.rel.core;

import com.google.common.collect.ImmutableSet;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelWriter;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexNode;

/**
 * An inner equi-join whose rows are produced by user code, described by a UserDefineJoinInfo.
 */
public abstract class UserDefinedJoin extends Join {

  /**
   * Not copied here, so a copy that passes this field on shares the same info object.
   */
  protected final UserDefineJoinInfo userDefineJoinInfo;
  /** The output schema a join that declares its own schema gives, else null. */
  protected final RelDataType selfRowType;

  protected UserDefinedJoin(RelOptCluster cluster, RelTraitSet traitSet, RelNode left,
                            RelNode right, RexNode condition,
                            UserDefineJoinInfo userDefineJoinInfo, RelDataType selfRowType) {
    // The join type is always INNER with no correlation variables, whatever the caller started
    // from.
    super(cluster, traitSet, left, right, condition, ImmutableSet.of(), JoinRelType.INNER);
    this.userDefineJoinInfo = userDefineJoinInfo;
    this.selfRowType = selfRowType;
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

  /** A join that declares its own schema outputs it; else the join layout of its inputs. */
  @Override
  protected RelDataType deriveRowType() {
    // Both are needed: a join that declares its own schema but has no selfRowType falls back to
    // the join layout of its inputs.
    if (userDefineJoinInfo.isSchemaFromSelf() && selfRowType != null) {
      return selfRowType;
    }
    return super.deriveRowType();
  }

  @Override
  public RelWriter explainTerms(RelWriter pw) {
    // The digest is built from these terms; without this item, joins that differ only in their
    // info would look alike.
    return super.explainTerms(pw).item("udj", userDefineJoinInfo);
  }
}
