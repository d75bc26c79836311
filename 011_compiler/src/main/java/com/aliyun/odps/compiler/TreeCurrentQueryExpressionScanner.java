package com.aliyun.odps.compiler;

/**
 * Scans the expressions of the current query only: it goes into no subquery, whether it stands as
 * a table, as a scalar, after IN or after EXISTS. The value compared by IN is still scanned.
 */
public class TreeCurrentQueryExpressionScanner<R, P> extends TreeNoSubQueryScanner<R, P> {

  /**
   * Whether the node being visited lies inside a subquery; this scanner enters none.
   */
  protected boolean inSubQuery = false;

  @Override
  public R visit(ScalarSubQuery t, P p) {
    // With the default reduce, this null replaces any result gathered before it.
    return null;
  }

  @Override
  public R visit(ExistsExpression t, P p) {
    return null;
  }

  @Override
  public R visit(InSubQuery t, P p) {
    // The result is the value's own, since nothing is reduced with it.
    return scan(t.getValue(), p);
  }
}
