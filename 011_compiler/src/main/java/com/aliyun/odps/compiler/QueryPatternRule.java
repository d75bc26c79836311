/*
 * Checks a parsed script against a query pattern, returning a yes-or-no result.
 */
package com.aliyun.odps.compiler;

public interface QueryPatternRule {
  public boolean apply(Script pt);
}
