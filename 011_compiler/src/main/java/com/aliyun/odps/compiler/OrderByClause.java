package com.aliyun.odps.compiler;

/**
 * Column list of an ORDER BY clause; window is set when it orders the rows of a window.
 */
public class OrderByClause extends AbstractColumnsClause<OrderByExpression> {

  /**
   * Fixed at construction; only this flag tells a window's ordering from a query's own ORDER BY.
   */
  private final boolean window;

  public OrderByClause(ParseTreeInfo pt, SyntaxTreeNodeList<OrderByExpression> columns, boolean window) {
    super(pt, "ORDER", columns);
    this.window = window;
  }

  public boolean isWindow() {
    return window;
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
