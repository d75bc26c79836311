/*
 * A parenthesised query used as a table expression, its inner query held in child slot 0. The
 * subquery checker records its correlation on this node and reads the inner query to tell whether
 * it is a Select.
 */
package com.aliyun.odps.compiler;

public class SubQuery extends TableExpression {
  protected static final int CHILD_COUNT = 1;

  private TableExpression query;

  public SubQuery(ParseTreeInfo pt, TableExpression query) {
    super(pt);
    setQuery(query);
  }

  public TableExpression getQuery() {
    return query;
  }

  public void setQuery(TableExpression query) {
    setChild(0, query);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        query = replaceChild(id, query, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  @Override
  public String toString() {
    return "(" + query + ")";
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
