package com.aliyun.odps.lot.cbo.rel;

import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;

import java.util.List;
import java.util.Set;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelWriter;
import org.apache.calcite.rel.core.CorrelationId;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinInfo;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.validate.SqlValidatorUtil;

/**
 * Base of the ODPS joins. Holds the join condition once split into equal keys and side filters,
 * and its join info; both stay null until a rule has analyzed the condition.
 */
public abstract class OdpsJoin extends Join {
  private OdpsRelOptUtils.JoinConditionSplitRes joinDetails;
  private JoinInfo odpsJoinInfo;

  protected OdpsJoin(RelOptCluster cluster, RelTraitSet traitSet, RelNode left, RelNode right,
      RexNode condition, Set<CorrelationId> variablesSet, JoinRelType joinType) {
    super(cluster, traitSet, left, right, condition, variablesSet, joinType);
  }

  public OdpsRelOptUtils.JoinConditionSplitRes getJoinDetails() {
    return joinDetails;
  }

  public void setJoinDetails(OdpsRelOptUtils.JoinConditionSplitRes joinDetails) {
    this.joinDetails = joinDetails;
  }

  public JoinInfo getJoinInfo() {
    return odpsJoinInfo;
  }

  public void setJoinInfo(JoinInfo joinInfo) {
    this.odpsJoinInfo = joinInfo;
  }

  /**
   * A join whose condition a rule has analyzed differs from the same join before, so the planner
   * keeps the analyzed copy instead of taking it for the one it has.
   */
  @Override
  public RelWriter explainTerms(RelWriter pw) {
    // Only setting the join info marks the digest; setting joinDetails alone leaves it unchanged.
    return super.explainTerms(pw).itemIf("resolved", true, odpsJoinInfo != null);
  }

  @Override
  protected RelDataType deriveRowType() {
    // Goes through deriveJoinRowType, so the outer side's fields become nullable one by one.
    return deriveJoinRowType(left.getRowType(), right.getRowType(), joinType,
        getCluster().getTypeFactory(), getSystemFieldList());
  }

  /**
   * Row type of a join; a null right type (a semi join) gives the left fields only. The outer
   * side's fields become nullable.
   */
  public static RelDataType deriveJoinRowType(RelDataType leftType, RelDataType rightType,
      JoinRelType joinType, RelDataTypeFactory typeFactory,
      List<RelDataTypeField> systemFieldList) {
    // A semi join, with no right type, skips this. E.g. a LEFT join of (a INT NOT NULL) and (b INT
    // NOT NULL) gives (a INT NOT NULL, b INT); a FULL join makes both nullable.
    if (joinType.generatesNullsOnRight() && rightType != null) {
      rightType = nullableFields(rightType, typeFactory);
    }
    if (joinType.generatesNullsOnLeft()) {
      leftType = nullableFields(leftType, typeFactory);
    }
    return SqlValidatorUtil.createJoinType(typeFactory, leftType, rightType, null,
        systemFieldList);
  }

  /** The factory makes a record nullable as a whole and keeps its fields' types. */
  private static RelDataType nullableFields(RelDataType rowType, RelDataTypeFactory typeFactory) {
    // Names are kept and each field is made nullable on its own.
    RelDataTypeFactory.FieldInfoBuilder builder = typeFactory.builder();
    for (RelDataTypeField field : rowType.getFieldList()) {
      builder.add(field.getName(), typeFactory.createTypeWithNullability(field.getType(), true));
    }
    return builder.build();
  }
}
