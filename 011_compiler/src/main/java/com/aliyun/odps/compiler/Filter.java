/*
 * A WHERE or HAVING condition in the syntax tree; the expression is child 0, and in this class the
 * having flag, set at construction, only chooses the keyword that is printed.
 */
package com.aliyun.odps.compiler;

public class Filter extends TableExpression {
  protected static final int CHILD_COUNT = 1;

  private Expression expression;
  private boolean having;

  public Filter(ParseTreeInfo pt, Expression expression, boolean having) {
    super(pt);
    setExpression(expression);
    this.having = having;
  }

  public Expression getExpression() {
    return expression;
  }

  public void setExpression(Expression expression) {
    setChild(0, expression);
  }

  public boolean isHaving() {
    return having;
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
    // Prints, for example, HAVING c > 0 when having is set, and WHERE c > 0 otherwise.
    return (having ? "HAVING " : "WHERE ") + expression;
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
