package com.aliyun.odps.compiler;

public class IsNull extends Factor {
  protected static final int CHILD_COUNT = 1;

  private Expression expression;
  private boolean not;

  public IsNull(Expression expression, boolean not) {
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
  public String toString() {
    return expression + (not ? " IS NOT NULL" : " IS NULL");
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
