package com.aliyun.odps.compiler.meta.provider.ddl;

import com.aliyun.odps.compiler.meta.StatisticCounter;

/**
 * A statistic that a DDL script declares on a table: its id, name, expression and filter.
 */
public class DdlStatisticCounter implements StatisticCounter {

  private final long id;
  private final String name;
  private final String expression;
  private final String filter;

  /**
   * Package-private, so only this package builds one. The values are kept as given, and none are
   * checked.
   */
  DdlStatisticCounter(long id, String name, String expression, String filter) {
    this.id = id;
    this.name = name;
    this.expression = expression;
    this.filter = filter;
  }

  @Override
  public long getId() {
    return id;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getExpression() {
    return expression;
  }

  @Override
  public String getFilter() {
    return filter;
  }
}
