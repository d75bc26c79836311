package com.aliyun.odps.compiler;

/**
 * TreeScanner that stops scanning before subquery.
 *
 */
public class TreeNoSubQueryScanner<R, P> extends TreeScanner<R, P> {
  /**
   * Returning without scanning stops descent at subqueries, so their contents are never visited.
   */
  @Override
  public R visit(SubQuery t, P p) {
    return null;
  }
}
