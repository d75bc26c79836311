/*
 * Produces one row per key: the key, then the total of its values.
 */
package com.aliyun.odps.mapreduce.examples.lib;

import com.aliyun.odps.Record;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.Writable;
import com.aliyun.odps.mapreduce.ReduceContext;
import com.aliyun.odps.mapreduce.Reducer;

import java.io.IOException;

/** Writes each key with the sum of its long values as an output row (key, sum). */
public class LongSumReducer<K> extends Reducer<K, LongWritable> {

  private Record result;

  @Override
  protected void setup(ReduceContext<K, LongWritable> context) throws IOException {
    result = context.createOutputRecord();
  }

  @Override
  protected void reduce(K key, Iterable<LongWritable> values,
                        ReduceContext<K, LongWritable> context) throws IOException {
    // The sum uses long arithmetic, so values 2, 3 and 5 give 10, and a total past Long.MAX_VALUE
    // wraps around without any error.
    long sum = 0;
    for (LongWritable value : values) {
      sum += value.get();
    }
    // The record from setup is reused for every key, with both columns overwritten each time.
    result.set(0, (Writable) key);
    result.set(1, new LongWritable(sum));
    context.write(result);
  }
}
