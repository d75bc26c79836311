/*
 * A mutable holder for a user statistic's id, name, expression and filter. Setters fill it and the
 * StatisticCounter interface reads it.
 */
package com.aliyun.odps.meta2.model;

import com.aliyun.odps.compiler.meta.StatisticCounter;

/**
 * A user statistic defined on a table: an expression counted over the rows its filter keeps.
 */
public class StatisticCounterModel implements StatisticCounter {
  /**
   * 0 until set; the string fields start as null.
   */
  private long id;
  private String name;
  private String expression;
  private String filter;

  public void setId(long id) {
    this.id = id;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * Stores the value that getExpression returns.
   */
  public void setExprssion(String expression) {
    this.expression = expression;
  }

  public void setFilter(String filter) {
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
