/*
 * A named user statistic, defined by an expression and a filter, with a numeric id.
 */
package com.aliyun.odps.compiler.meta;

public interface StatisticCounter {
  long getId();

  String getName();

  String getExpression();

  String getFilter();
}
