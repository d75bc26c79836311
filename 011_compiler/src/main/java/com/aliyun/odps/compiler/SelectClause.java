/*
 * Holds the projection part of a query: the DISTINCT flag as a plain field, and the hints and the
 * column list as child slots 0 and 1 set through setChild. toString rebuilds the SELECT text with
 * hints inside a comment that comes before DISTINCT.
 */
package com.aliyun.odps.compiler;

public class SelectClause extends SyntaxTreeNode {
  /**
   * Only the hints and the columns are slots; the distinct flag is not a child and cannot be
   * changed after construction.
   */
  protected static final int CHILD_COUNT = 2;

  private boolean distinct;
  private SyntaxTreeNodeList<Hint> hints;
  private SyntaxTreeNodeList<ColumnSpec> columns;

  public SelectClause(ParseTreeInfo pt, boolean distinct, SyntaxTreeNodeList<Hint> hints, SyntaxTreeNodeList<ColumnSpec> columns) {
    super(pt);
    this.distinct = distinct;
    setHints(hints);
    setColumns(columns);
  }

  public boolean isDistinct() {
    return distinct;
  }

  public SyntaxTreeNodeList<Hint> getHints() {
    return hints;
  }

  public void setHints(SyntaxTreeNodeList<Hint> hints) {
    setChild(0, hints);
  }

  public SyntaxTreeNodeList<ColumnSpec> getColumns() {
    return columns;
  }

  public void setColumns(SyntaxTreeNodeList<ColumnSpec> columns) {
    setChild(1, columns);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        hints = replaceChild(id, hints, child);
        break;
      case 1:
        columns = replaceChild(id, columns, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  @Override
  public String toString() {
    StringBuilder buf = new StringBuilder("SELECT ");
    if (hints != null && !hints.isEmpty()) {
      appendList(buf.append("/*+ "), hints, ", ").append(" */ ");
    }
    if (distinct) {
      buf.append("DISTINCT ");
    }
    return appendList(buf, columns, ", ").toString();
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
