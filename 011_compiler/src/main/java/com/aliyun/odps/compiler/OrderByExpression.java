/*
 * A syntax node for one ORDER BY item, with the expression in child slot 0. The direction and the
 * null placement are kept as plain flags.
 */
package com.aliyun.odps.compiler;

public class OrderByExpression extends SyntaxTreeNode {
  protected static final int CHILD_COUNT = 1;

  private Expression expression;
  private boolean desc;
  private boolean nullFirst;

  public OrderByExpression(ParseTreeInfo pt, Expression expression, boolean desc, boolean nullFirst) {
    super(pt);
    setExpression(expression);
    this.desc = desc;
    this.nullFirst = nullFirst;
  }
  public OrderByExpression(ParseTreeInfo pt, Expression expression, boolean desc) {
    // Uses the default null placement, !desc, so nulls come first when ascending.
    this(pt, expression, desc, !desc);
  }

  public OrderByExpression(Expression expression, boolean desc) {
    this(expression, desc, null);
  }

  /**
   * Without an explicit NULLS FIRST or LAST, nulls come first in ascending order and last in
   * descending order.
   */
  public OrderByExpression(Expression expression, boolean desc, Boolean nullFirst) {
    // The position is taken from the expression, so the expression must not be null.
    this(expression.pt, expression, desc, nullFirst == null ? !desc : nullFirst);
  }


  public Expression getExpression() {
    return expression;
  }

  public void setExpression(Expression expression) {
    setChild(0, expression);
  }

  public boolean isDesc() {
    return desc;
  }

  public boolean isNullFirst() {
    return nullFirst;
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        expression = replaceChild(id, expression, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  @Override
  public String toString() {
    // NULLS is printed only when the placement differs from the default, that is, when nullFirst
    // equals desc. For example, ascending with nullFirst false prints " NULLS LAST", while the
    // default ascending case prints nothing.
    return expression + (desc ? " DESC" : "") + (nullFirst != desc ? "" : nullFirst ? " NULLS FIRST" : " NULLS LAST");
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
