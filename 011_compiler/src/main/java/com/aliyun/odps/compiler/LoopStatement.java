/*
 * A syntax node for LOOP var FROM lower TO upper DO body, with its four parts in child slots 0 to
 * 3 in that order. Every setter goes through setChild, so each field is only ever assigned by
 * replaceChild with its fixed slot number.
 */
package com.aliyun.odps.compiler;

public class LoopStatement extends Statement {
  /**
   * Must agree with the four slots handled in setChild.
   */
  protected static final int CHILD_COUNT = 4;

  private Variable loopVariable;
  private Expression lowerBound;
  private Expression upperBound;
  private Statement body;

  public LoopStatement(ParseTreeInfo pt, Variable loopVariable, Expression lowerBound, Expression upperBound, Statement body) {
    super(pt);
    setLoopVariable(loopVariable);
    setLowerBound(lowerBound);
    setUpperBound(upperBound);
    setBody(body);
  }

  public Variable getLoopVariable() {
    return loopVariable;
  }

  public void setLoopVariable(Variable loopVariable) {
    setChild(0, loopVariable);
  }

  public Expression getLowerBound() {
    return lowerBound;
  }

  public void setLowerBound(Expression lowerBound) {
    setChild(1, lowerBound);
  }

  public Expression getUpperBound() {
    return upperBound;
  }

  public void setUpperBound(Expression upperBound) {
    setChild(2, upperBound);
  }

  public Statement getBody() {
    return body;
  }

  public void setBody(Statement body) {
    setChild(3, body);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        loopVariable = replaceChild(id, loopVariable, child);
        break;
      case 1:
        lowerBound = replaceChild(id, lowerBound, child);
        break;
      case 2:
        upperBound = replaceChild(id, upperBound, child);
        break;
      case 3:
        body = replaceChild(id, body, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  @Override
  public String toString() {
    // Prints the source form; for example, with parts that print as i, 1 and 3 it reads LOOP i
    // FROM 1 TO 3 DO followed by the body.
    return "LOOP " + loopVariable + " FROM " + lowerBound + " TO " + upperBound + " DO " + body;
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
