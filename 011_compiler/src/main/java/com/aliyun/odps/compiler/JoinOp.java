/*
 * Planned join operator over two data operators, carrying a condition and an optional user-defined
 * join as extra children after the binary operator's own slots. Its output columns are computed
 * once in the constructor and stored. Setting a new condition or join later through the setters
 * does not recompute them.
 */
package com.aliyun.odps.compiler;

import java.util.ArrayList;
import java.util.List;

/**
 * Join of two operands on a condition. The columns are the left's then the right's; semi and anti
 * joins keep only the left's, though their condition reads both. A side marked small is kept in memory.
 */
public class JoinOp extends BinaryTableOp {
  /**
   * The two extra slots are numbered right after the superclass's, at BinaryTableOp.CHILD_COUNT
   * and one above it.
   */
  protected static final int CHILD_COUNT = BinaryTableOp.CHILD_COUNT + 2;

  final boolean lhsSmall;
  final boolean rhsSmall;
  final JoinType joinType;
  private Expression condition;
  private UserDefinedJoin userDefinedJoin;
  List<ColumnInfo> columns;

  public JoinOp(ParseTreeInfo pt, DataOp lhs, boolean lhsSmall, DataOp rhs, boolean rhsSmall,
      JoinType joinType, Expression condition, UserDefinedJoin userDefinedJoin) {
    super(pt, lhs, rhs);
    this.lhsSmall = lhsSmall;
    this.rhsSmall = rhsSmall;
    this.joinType = joinType;
    setCondition(condition);
    setUserDefinedJoin(userDefinedJoin);
    // The condition is resolved against both sides combined, so a semi or anti join's condition
    // can refer to right-side columns.
    columns = new ArrayList<ColumnInfo>(lhs.columns());
    columns.addAll(rhs.columns());
    if (condition != null) {
      resolveColumns(this, condition);
    }
    // The list is narrowed to the left's columns only after resolving, for semi and anti joins.
    if (joinType == JoinType.LEFT_SEMI || joinType == JoinType.LEFT_ANTI) {
      columns = new ArrayList<ColumnInfo>(lhs.columns());
    }
  }

  public Expression getCondition() {
    return condition;
  }

  public void setCondition(Expression condition) {
    setChild(BinaryTableOp.CHILD_COUNT, condition);
  }

  public UserDefinedJoin getUserDefinedJoin() {
    return userDefinedJoin;
  }

  public void setUserDefinedJoin(UserDefinedJoin userDefinedJoin) {
    setChild(BinaryTableOp.CHILD_COUNT + 1, userDefinedJoin);
  }

  public JoinType getJoinType() {
    return joinType;
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    // Subtracting the superclass count maps the condition to case 0 and the user-defined join to
    // case 1; lower ids fall to the superclass.
    switch (id - BinaryTableOp.CHILD_COUNT) {
      case 0:
        condition = replaceChild(id, condition, child);
        break;
      case 1:
        userDefinedJoin = replaceChild(id, userDefinedJoin, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  @Override
  public List<ColumnInfo> columns() {
    return columns;
  }

  @Override
  public <R, P> R accept(DataOpVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }

  @Override
  public StringBuilder toString(StringBuilder buf) {
    // Prints, for example, INNER JOIN(a, b) ON cond, using the enum constant name rather than the
    // SQL keywords.
    buf.append(joinType).append(" JOIN(");
    lhs.toString(buf).append(", ");
    rhs.toString(buf).append(')');
    if (condition != null) {
      buf.append(" ON ").append(condition);
    }
    return buf;
  }
}
