/*
 * Value of a statistic counter, keyed by a boxed id that can hold null.
 */
package com.aliyun.odps.compiler.meta;

public interface StatisticCounterValue {
  Long getId();

  String getValue();
}
