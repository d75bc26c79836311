package com.aliyun.odps.mapreduce.examples.lib.aggregate;

/** Aggregates the values of one key in the reducer and reports the result as text. */
public interface ValueAggregator {

  void addNextValue(Object val);

  /**
   * The text written for the key once all of its values have been added.
   */
  String getReport();
}
