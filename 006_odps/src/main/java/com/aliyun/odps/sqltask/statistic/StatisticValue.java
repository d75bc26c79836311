/*
 * Pairs a statistic definition with its computed value as text. Values compare by their
 * definitions, so sorting values follows definition order. The value is mutable so that
 * StatisticCheck can replace an oversized topk array in place.
 */
package com.aliyun.odps.sqltask.statistic;

public class StatisticValue implements Comparable<StatisticValue> {

  private StatisticDef statisticDef;
  /**
   * For topk this is JSON array text; StatisticCmdService stores blank counters as the text null.
   */
  private String value;

  StatisticValue(StatisticDef statisticDef, String value) {
    this.statisticDef = statisticDef;
    this.value = value;
  }

  public StatisticDef getStatisticDef() {
    return statisticDef;
  }

  public void setStatisticDef(StatisticDef statisticDef) {
    this.statisticDef = statisticDef;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  @Override
  public String toString() {
    return "StatisticValue [statisticDef=" + statisticDef + ", value=" + value + "]";
  }

  @Override
  public int compareTo(StatisticValue o) {
    return this.statisticDef.compareTo(o.statisticDef);
  }
}
