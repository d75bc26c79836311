/*
 * Syntax node for an infix operator applied to two operands; the left operand, right operand and
 * operator sit in child slots 0 to 2 and are changed only through setChild. toString rebuilds the
 * source text, adding parentheses only where operator precedence needs them, and prints the INDEX
 * operator as lhs[rhs]. equals and hashCode compare the operator and both operands structurally
 * and ignore pt.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.operator.OperatorType;

public class BinaryExpression extends Expression {
  protected static final int CHILD_COUNT = 3;

  private Expression lhs;
  private Expression rhs;
  private Operator operator;

  public BinaryExpression(ParseTreeInfo pt, Expression lhs, Expression rhs, Operator operator) {
    super(pt);
    setLHS(lhs);
    setRHS(rhs);
    setOperator(operator);
  }

  public Expression getLHS() {
    return lhs;
  }

  public void setLHS(Expression lhs) {
    setChild(0, lhs);
  }

  public Expression getRHS() {
    return rhs;
  }

  public void setRHS(Expression rhs) {
    setChild(1, rhs);
  }

  public Operator getOperator() {
    return operator;
  }

  public void setOperator(Operator operator) {
    setChild(2, operator);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        lhs = replaceChild(id, lhs, child);
        break;
      case 1:
        rhs = replaceChild(id, rhs, child);
        break;
      case 2:
        operator = replaceChild(id, operator, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  /**
   * An operand that binds less tightly than this operator is printed in parentheses; on the right
   * an operand of the same precedence is too, so a - (b - c) keeps its grouping.
   */
  private String operand(Expression e, boolean right) {
    if (e instanceof BinaryExpression) {
      int inner = ((BinaryExpression) e).operator.type.getPrecedence();
      int outer = operator.type.getPrecedence();
      // A higher precedence number binds more tightly. For a - (b - c), the right operand has the
      // same precedence, so it keeps its parentheses. For (a - b) - c, the left operand prints
      // bare as a - b - c. For a * (b + c), the lower inner precedence forces parentheses.
      if (inner < outer || right && inner == outer) {
        return "(" + e + ")";
      }
    }
    // Anything other than a BinaryExpression prints bare, and a null operand prints as "null".
    return String.valueOf(e);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    BinaryExpression that = (BinaryExpression) o;

    // All three children must be non-null here, since each equals call is made on this node's own
    // child.
    return operator.equals(that.operator) && lhs.equals(that.lhs) && rhs.equals(that.rhs);
  }

  @Override
  public int hashCode() {
    // Uses the same three children as equals, so equal nodes give equal hashes.
    int result = lhs.hashCode();
    result = 31 * result + rhs.hashCode();
    result = 31 * result + operator.hashCode();
    return result;
  }

  @Override
  public String toString() {
    if (operator.type == OperatorType.INDEX) {
      // The index needs no precedence parentheses because the brackets already delimit it.
      return operand(lhs, false) + "[" + rhs + "]";
    }
    return operand(lhs, false) + " " + operator + " " + operand(rhs, true);
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
