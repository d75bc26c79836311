package com.aliyun.odps.mapreduce.examples.lib.aggregate;

import com.aliyun.odps.io.Text;
import com.aliyun.odps.mapreduce.JobConf;

import java.util.ArrayList;
import java.util.Map;

/**
 * Turns an input record into (type:id, value) pairs, where type names the ValueAggregator that
 * the reducer applies to the values of that key.
 */
public interface ValueAggregatorDescriptor {

  /**
   * Separates type from id in keys, and a value from its count in histogram reports.
   */
  String TYPE_SEPARATOR = ":";

  Text ONE = new Text("1");

  ArrayList<Map.Entry<Text, Text>> generateKeyValPairs(Object key, Object val);

  void configure(JobConf conf);
}
