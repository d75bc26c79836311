/*
 * Syntax-tree node for a ROWS frame, with a start boundary in child slot 0 and an optional end
 * boundary in slot 1. It prints in the short form or the BETWEEN form.
 */
package com.aliyun.odps.compiler;

public class WindowingRangeClause extends SyntaxTreeNode {
  protected static final int CHILD_COUNT = 2;

  private WindowingBoundary first;
  /**
   * Null when the frame has a single boundary.
   */
  private WindowingBoundary second;

  public WindowingRangeClause(ParseTreeInfo pt, WindowingBoundary first, WindowingBoundary second) {
    super(pt);
    setFirst(first);
    setSecond(second);
  }

  public WindowingBoundary getFirst() {
    return first;
  }

  public void setFirst(WindowingBoundary first) {
    setChild(0, first);
  }

  public WindowingBoundary getSecond() {
    return second;
  }

  public void setSecond(WindowingBoundary second) {
    setChild(1, second);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        first = replaceChild(id, first, child);
        break;
      case 1:
        second = replaceChild(id, second, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  @Override
  public String toString() {
    // With no second boundary and a first of CURRENT ROW, this prints "ROWS CURRENT ROW". With
    // both boundaries it prints, for example, "ROWS BETWEEN UNBOUNDED PRECEDING AND CURRENT ROW".
    return second == null ? "ROWS " + first : "ROWS BETWEEN " + first + " AND " + second;
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
