/*
 * Columns clause labelled "SORT" that holds order-by expressions and is dispatched to its own
 * TreeVisitor method.
 */
package com.aliyun.odps.compiler;

public class SortByClause extends AbstractColumnsClause<OrderByExpression> {
  public SortByClause(ParseTreeInfo pt, SyntaxTreeNodeList<OrderByExpression> columns) {
    super(pt, "SORT", columns);
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
