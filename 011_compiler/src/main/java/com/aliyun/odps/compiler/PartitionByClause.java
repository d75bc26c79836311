package com.aliyun.odps.compiler;

/**
 * Column list of a PARTITION BY clause.
 */
public class PartitionByClause extends AbstractColumnsClause<Expression> {
  public PartitionByClause(ParseTreeInfo pt, SyntaxTreeNodeList<Expression> columns) {
    // Same form as ORDER BY, but the columns are plain expressions with no sort order.
    super(pt, "PARTITION", columns);
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
