/*
 * Access to a named field of a value, printed as operand.field, with the operand as child 0 and
 * the field identifier as child 1. Two such nodes are equal when their operands and fields are
 * both equal, and hashCode is built from the same two parts so that equal nodes hash alike.
 */
package com.aliyun.odps.compiler;

public class FieldExpression extends Expression {
  protected static final int CHILD_COUNT = 2;

  private Expression operand;
  private Identifier field;

  public FieldExpression(ParseTreeInfo pt, Expression operand, Identifier field) {
    super(pt);
    setOperand(operand);
    setField(field);
  }

  public Expression getOperand() {
    return operand;
  }

  public void setOperand(Expression operand) {
    setChild(0, operand);
  }

  public Identifier getField() {
    return field;
  }

  public void setField(Identifier field) {
    setChild(1, field);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        operand = replaceChild(id, operand, child);
        break;
      case 1:
        field = replaceChild(id, field, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    FieldExpression that = (FieldExpression) o;

    // Both children are dereferenced without a null check here and in hashCode, and getClass keeps
    // a subclass from ever equalling this class.
    return operand.equals(that.operand) && field.equals(that.field);
  }

  @Override
  public int hashCode() {
    return 31 * operand.hashCode() + field.hashCode();
  }

  @Override
  public String toString() {
    return operand + "." + field;
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
