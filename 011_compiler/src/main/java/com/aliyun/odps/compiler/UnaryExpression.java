/*
 * Holds one operator applied to one operand expression, with the operand in child slot 0 and the
 * operator in slot 1, both written only through setChild. Equality and the hash use just these two
 * children and ignore the source position, and toString rebuilds the text from them.
 */
package com.aliyun.odps.compiler;

public class UnaryExpression extends Expression {
  protected static final int CHILD_COUNT = 2;

  private Expression expression;
  private Operator operator;

  public UnaryExpression(Expression expression, Operator operator) {
    // The node takes its position from its operand, so a null operand fails here.
    super(expression.pt);
    setExpression(expression);
    setOperator(operator);
  }

  public Expression getExpression() {
    return expression;
  }

  public void setExpression(Expression expression) {
    setChild(0, expression);
  }

  public Operator getOperator() {
    return operator;
  }

  public void setOperator(Operator operator) {
    setChild(1, operator);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        expression = replaceChild(id, expression, child);
        break;
      case 1:
        operator = replaceChild(id, operator, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    UnaryExpression that = (UnaryExpression) o;

    return operator.equals(that.operator) && expression.equals(that.expression);
  }

  @Override
  public int hashCode() {
    return 31 * expression.hashCode() + operator.hashCode();
  }

  @Override
  public String toString() {
    // A nested unary or binary operand is wrapped in parentheses so its grouping survives
    // printing: NOT over a binary expression e prints as NOT (e).
    String operand = expression instanceof BinaryExpression || expression instanceof UnaryExpression
        ? "(" + expression + ")" : String.valueOf(expression);
    return operator.type == com.aliyun.odps.compiler.operator.OperatorType.NOT ? "NOT " + operand : operator + operand;
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
