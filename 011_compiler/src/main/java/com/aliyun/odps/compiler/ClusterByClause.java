package com.aliyun.odps.compiler;

/**
 * Column list of a CLUSTER BY clause.
 */
public class ClusterByClause extends AbstractColumnsClause<Expression> {
  public ClusterByClause(ParseTreeInfo pt, SyntaxTreeNodeList<Expression> columns) {
    // The CLUSTER keyword is handed to the base clause together with the column list.
    super(pt, "CLUSTER", columns);
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
