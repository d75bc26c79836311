/*
 * Syntax-tree node for an IS NULL or IS NOT NULL test on one expression, its only child in slot 0.
 * The negation is fixed by the constructor. Equality and hashing compare both the expression and
 * the flag.
 */
package com.aliyun.odps.compiler;

public class IsNull extends Factor {
  protected static final int CHILD_COUNT = 1;

  private Expression expression;
  private boolean not;

  public IsNull(Expression expression, boolean not) {
    // The position comes from the tested expression, which therefore must not be null.
    super(expression.pt);
    setExpression(expression);
    this.not = not;
  }

  public Expression getExpression() {
    return expression;
  }

  public void setExpression(Expression expression) {
    setChild(0, expression);
  }

  public boolean isNot() {
    return not;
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
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    IsNull that = (IsNull) o;

    return not == that.not && expression.equals(that.expression);
  }

  @Override
  public int hashCode() {
    // Computes 31 times the expression hash, plus 1 when negated, so x IS NULL and x IS NOT NULL
    // hash exactly one apart.
    return 31 * expression.hashCode() + (not ? 1 : 0);
  }

  @Override
  public String toString() {
    return expression + (not ? " IS NOT NULL" : " IS NULL");
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
