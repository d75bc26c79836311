/*
 * Data operator of a filter step. The condition is stored as the child after those of UnaryTableOp
 * and resolved against the operand's columns, and the operand's columns are passed through
 * unchanged.
 */
package com.aliyun.odps.compiler;

import java.util.List;

/**
 * Keeps the operand's rows for which the condition holds; the columns are the operand's.
 */
public class FilterOp extends UnaryTableOp {
  /**
   * The children of UnaryTableOp keep their numbers, and the condition takes the next one, which
   * is UnaryTableOp.CHILD_COUNT itself.
   */
  protected static final int CHILD_COUNT = UnaryTableOp.CHILD_COUNT + 1;

  private Expression condition;
  List<ColumnInfo> columns;

  public FilterOp(ParseTreeInfo pt, DataOp operand, Expression condition) {
    super(pt, operand);
    setCondition(condition);
    // Resolution runs after the condition is installed, against the operand given to the
    // constructor.
    resolveColumns(operand, condition);
    columns = operand.columns();
  }

  public Expression getCondition() {
    return condition;
  }

  public void setCondition(Expression condition) {
    setChild(UnaryTableOp.CHILD_COUNT, condition);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    if (id == UnaryTableOp.CHILD_COUNT) {
      condition = replaceChild(id, condition, child);
    } else {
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
    // The text is FILTER, the condition and an arrow, followed by the operand's own text.
    buf.append("FILTER ").append(condition).append("<-");
    return getOperand().toString(buf);
  }
}
