package com.aliyun.odps.compiler.meta;

import com.aliyun.odps.compiler.type.Type;

import java.util.Date;
import java.util.Map;

/**
 * Exposes per-column statistics: average and maximum length, distinct, null, row, true and false
 * counts, min and max values, a top-K map, density and the time they were gathered.
 */
public interface ColumnMetaData {
  Type getColumnType();

  String getColumnName();

  Double getAvgLength();

  Double getMaxLength();

  Double getDistinctNum();

  Double getNullNum();

  Double getCntRows();

  Comparable getMaxValue();

  Comparable getMinValue();

  Double getFalseNum();

  Double getTrueNum();

  Date getStatTime();

  Map<Object, Double> getTopK();

  Double getDensity();
}
