/*
 * An IF statement node: a condition, a statement run when it holds, and an optional statement for
 * the ELSE part. These are child slots 0, 1 and 2.
 */
package com.aliyun.odps.compiler;

public class IfStatement extends Statement {
  protected static final int CHILD_COUNT = 3;

  private Expression condition;
  private Statement trueStatement;
  private Statement falseStatement;

  /**
   * falseStatement may be null for an IF without ELSE; it is stored like the other parts.
   */
  public IfStatement(ParseTreeInfo pt, Expression condition, Statement trueStatement, Statement falseStatement) {
    super(pt);
    setCondition(condition);
    setTrueStatement(trueStatement);
    setFalseStatement(falseStatement);
  }

  public Expression getCondition() {
    return condition;
  }

  public void setCondition(Expression condition) {
    setChild(0, condition);
  }

  public Statement getTrueStatement() {
    return trueStatement;
  }

  public void setTrueStatement(Statement trueStatement) {
    setChild(1, trueStatement);
  }

  public Statement getFalseStatement() {
    return falseStatement;
  }

  public void setFalseStatement(Statement falseStatement) {
    setChild(2, falseStatement);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    // Slots 0, 1 and 2 are the condition, true statement and false statement; other ids go to
    // Statement.
    switch (id) {
      case 0:
        condition = replaceChild(id, condition, child);
        break;
      case 1:
        trueStatement = replaceChild(id, trueStatement, child);
        break;
      case 2:
        falseStatement = replaceChild(id, falseStatement, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  @Override
  public Category getCategory() {
    // The statement is reported as control flow rather than as a statement over data.
    return Category.CONTROL;
  }

  @Override
  public String toString() {
    // The ELSE part is printed only when a false statement is set. For example, condition c with
    // statement s prints as IF (c) s.
    return "IF (" + condition + ") " + trueStatement
        + (falseStatement == null ? "" : " ELSE " + falseStatement);
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
