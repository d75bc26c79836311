/*
 * Describes one configured statistic: an id, the statistic kind, the expression it applies to and
 * an optional filter expression. Definitions are built from JSON by StatisticUtils, keyed by id
 * for lookups, and ordered by kind, then expression, then filter.
 */
package com.aliyun.odps.sqltask.statistic;

public class StatisticDef implements Comparable<StatisticDef> {

  /**
   * The id matches the stat ids in counter keys and is written as def_id when values are saved.
   */
  private int id;
  private Statistic statistic;
  private String expr;
  /**
   * Null when the JSON definition has no fil field.
   */
  private String filExpr;

  StatisticDef(int id, Statistic statistic, String expr, String filExpr) {
    this.id = id;
    this.statistic = statistic;
    this.expr = expr;
    this.filExpr = filExpr;
  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public Statistic getStatistic() {
    return statistic;
  }

  public void setStatistic(Statistic statistic) {
    this.statistic = statistic;
  }

  public String getExpr() {
    return expr;
  }

  public void setExpr(String expr) {
    this.expr = expr;
  }


  public String getFilExpr() {
    return filExpr;
  }

  public void setFilExpr(String filExpr) {
    this.filExpr = filExpr;
  }

  @Override
  public String toString() {
    return "StatisticDef [id=" + id + ", statistic=" + statistic + ", expr=" + expr + "]";
  }

  @Override
  public int compareTo(StatisticDef o) {
    // first check type
    int c = statistic.compareTo(o.statistic);
    if (c != 0) {
      return c;
    }

    // second check expression
    c = expr.compareTo(o.getExpr());
    if (c != 0) {
      return c;
    }

    // A missing filter sorts before any present filter; two missing filters compare equal.
    if (this.filExpr == null && o.getFilExpr() == null) {
      return 0;
    } else if (this.filExpr != null && o.getFilExpr() != null) {
      return this.filExpr.compareTo(o.getFilExpr());
    } else {
      return this.filExpr == null ? -1 : 1;
    }
  }
}
