/*
 * Syntax-tree node for a WITH clause. It holds its entries as a single list child in slot 0 and
 * prints them after the word WITH.
 */
package com.aliyun.odps.compiler;

public class WithClause extends SyntaxTreeNode {
  protected static final int CHILD_COUNT = 1;

  /**
   * The whole list is one child node, so setBranches replaces every entry at once.
   */
  private SyntaxTreeNodeList<WithAsClause> branches;

  public WithClause(ParseTreeInfo pt, SyntaxTreeNodeList<WithAsClause> branches) {
    super(pt);
    setBranches(branches);
  }

  public SyntaxTreeNodeList<WithAsClause> getBranches() {
    return branches;
  }

  public void setBranches(SyntaxTreeNodeList<WithAsClause> branches) {
    setChild(0, branches);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        branches = replaceChild(id, branches, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  @Override
  public String toString() {
    // Each entry's own text is joined by the ", " separator passed to appendList. Entries a and b
    // give "WITH a, b".
    return appendList(new StringBuilder("WITH "), branches, ", ").toString();
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
