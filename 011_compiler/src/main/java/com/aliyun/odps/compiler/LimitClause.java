/*
 * A syntax tree node for a LIMIT clause, with the row count in child slot 0 and an optional offset
 * in slot 1. Both fields are assigned only through setChild and replaceChild.
 */
package com.aliyun.odps.compiler;

public class LimitClause extends SyntaxTreeNode {
  protected static final int CHILD_COUNT = 2;

  private Expression limit;
  private Expression offset;

  public LimitClause(ParseTreeInfo pt, Expression limit, Expression offset) {
    super(pt);
    setLimit(limit);
    setOffset(offset);
  }

  public Expression getLimit() {
    return limit;
  }

  public void setLimit(Expression limit) {
    setChild(0, limit);
  }

  public Expression getOffset() {
    return offset;
  }

  public void setOffset(Expression offset) {
    setChild(1, offset);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        limit = replaceChild(id, limit, child);
        break;
      case 1:
        offset = replaceChild(id, offset, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  @Override
  public String toString() {
    // A null offset is left out; otherwise the offset is printed first, so offset 20 and limit 10
    // read "LIMIT 20, 10".
    return "LIMIT " + (offset != null ? offset + ", " : "") + limit;
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
