/*
 * A statement wrapping one expression, classed as DML and printed as the expression followed by
 * ';'. The expression is stored through setChild so replaceChild keeps the tree link.
 */
package com.aliyun.odps.compiler;

public final class ExpressionStatement extends Statement {
  private Expression expression;

  ExpressionStatement(Expression exp) {
    // exp.pt is read before the assert, so a null exp fails here with NullPointerException.
    super(exp.pt);

    assert exp != null;
    setExpression(exp);
  }

  public Expression getExpression() {
    return expression;
  }

  public void setExpression(Expression expression) {
    setChild(0, expression);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        this.expression = replaceChild(id, this.expression, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  @Override
  public Category getCategory() {
    return Category.DML;
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }

  @Override
  public String toString() {
    return toString(new StringBuilder()).toString();
  }

  public StringBuilder toString(StringBuilder buf) {
    return buf.append(expression.toString()).append(';');
  }
}
