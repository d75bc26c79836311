/*
 * A binary table expression that combines two queries by UNION, INTERSECT or MINUS, keeping the
 * operator and the ALL flag as plain fields rather than child slots.
 */
package com.aliyun.odps.compiler;

public class SetOperation extends BinaryTableExpression {
  public enum Operator {
    UNION, INTERSECT, MINUS
  }



  SetOperation.Operator operator;
  boolean all;

  public SetOperation(ParseTreeInfo pt, TableExpression lhs, TableExpression rhs, SetOperation.Operator operator, boolean all) {
    super(pt, lhs, rhs);
    this.operator = operator;
    this.all = all;
  }

  /**
   * Only the right side is bracketed: a right side that is itself a UNION of b and c prints as the
   * left text, UNION ALL if set, then (b UNION c); a nested left side prints bare.
   */
  @Override
  public String toString() {
    // operations fold left to right, so one on the right is in parentheses
    return getLHS() + " " + operator + (all ? " ALL " : " ")
        + (getRHS() instanceof SetOperation ? "(" + getRHS() + ")" : getRHS());
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
