package com.aliyun.odps.meta2.model;

import com.aliyun.odps.compiler.meta.StatisticCounterValue;

/**
 * The counted value of a user statistic, read from JSON ({"id":..,"value":..}).
 */
public class StatisticCounterValueModel implements StatisticCounterValue {
  /**
   * There are no setters, so JSON reading fills these. A key absent from the JSON leaves its field
   * null.
   */
  private Long id;
  private String value;

  @Override
  public Long getId() {
    return id;
  }

  @Override
  public String getValue() {
    return value;
  }
}
