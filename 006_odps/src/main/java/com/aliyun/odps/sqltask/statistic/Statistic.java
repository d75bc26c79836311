package com.aliyun.odps.sqltask.statistic;

/**
 * A kind of table statistic: the aggregate it runs, the expression template it wraps around the
 * def's expression (%expr%), the columns it accepts, its value type, and whether values of
 * partitions may be merged (1) or not (0, e.g. distinct counts).
 */
public class Statistic implements Comparable<Statistic> {
  private final String name;
  private final String function;
  private final String exprTemplate;
  private final String columnKind;
  private final String valueType;
  private final boolean mergeable;

  public Statistic(String name, String function, String exprTemplate, String columnKind,
                   String valueType, String mergeable) {
    this.name = name;
    this.function = function;
    this.exprTemplate = exprTemplate;
    this.columnKind = columnKind;
    this.valueType = valueType;
    // Only the exact string "1" makes a statistic mergeable; null, "0", " 1" or "true" do not.
    this.mergeable = "1".equals(mergeable);
  }

  public String getName() {
    return name;
  }

  /** Statistics order by kind (name). */
  @Override
  public int compareTo(Statistic o) {
    // Names must be non-null. Equal names compare equal, so a sorted set keeps one statistic per
    // name.
    return name.compareTo(o.name);
  }

  @Override
  public String toString() {
    return name;
  }
}
