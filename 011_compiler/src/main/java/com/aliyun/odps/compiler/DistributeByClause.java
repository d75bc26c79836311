package com.aliyun.odps.compiler;

/**
 * Column list of a DISTRIBUTE BY clause.
 */
public class DistributeByClause extends AbstractColumnsClause<Expression> {
  /**
   * "DISTRIBUTE" is the keyword the base clause prints.
   */
  public DistributeByClause(ParseTreeInfo pt, SyntaxTreeNodeList<Expression> columns) {
    super(pt, "DISTRIBUTE", columns);
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
