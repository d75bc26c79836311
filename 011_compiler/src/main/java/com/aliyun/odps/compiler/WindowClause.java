/*
 * A WINDOW clause that holds its named windows as one list in child slot 0, written through
 * setChild.
 */
package com.aliyun.odps.compiler;

public class WindowClause extends SyntaxTreeNode {
  protected static final int CHILD_COUNT = 1;

  private SyntaxTreeNodeList<WindowAsClause> windows;

  public WindowClause(ParseTreeInfo pt, SyntaxTreeNodeList<WindowAsClause> windows) {
    super(pt);
    setWindows(windows);
  }

  public SyntaxTreeNodeList<WindowAsClause> getWindows() {
    return windows;
  }

  public void setWindows(SyntaxTreeNodeList<WindowAsClause> windows) {
    setChild(0, windows);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        windows = replaceChild(id, windows, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  @Override
  public String toString() {
    // Example: windows that print as w1 AS (s1) and w2 AS (s2) give WINDOW w1 AS (s1), w2 AS (s2).
    return "WINDOW " + list2Str(windows, ", ");
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
