/*
 * A FROM clause node in the syntax tree that wraps one table expression and carries an optional
 * list of query hints, stored as child slot 1.
 */
package com.aliyun.odps.compiler;

public class From extends UnaryTableExpression {
  /**
   * Slot 1 holds the hints; any other id is passed up to UnaryTableExpression, which keeps the
   * operand.
   */
  protected static final int CHILD_COUNT = 2;

  private SyntaxTreeNodeList<Hint> hints;

  public From(ParseTreeInfo pt, TableExpression operand, SyntaxTreeNodeList<Hint> hints) {
    super(pt, operand);
    setHints(hints);
  }

  public SyntaxTreeNodeList<Hint> getHints() {
    return hints;
  }

  public void setHints(SyntaxTreeNodeList<Hint> hints) {
    setChild(1, hints);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 1:
        hints = replaceChild(id, hints, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  @Override
  public String toString() {
    // Only the operand is printed; the hints do not appear in the text.
    return "FROM " + getOperand();
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
