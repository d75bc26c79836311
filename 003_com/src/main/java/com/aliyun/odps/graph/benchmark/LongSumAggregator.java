/*
 * Aggregates long values by starting each worker at 0 and adding every item into the running
 * value, so the result is the sum of all items. With items 2, 5 and 9 the value ends at 16.
 */
package com.aliyun.odps.graph.benchmark;

import com.aliyun.odps.graph.BasicAggregator;
import com.aliyun.odps.graph.WorkerContext;
import com.aliyun.odps.io.LongWritable;

import java.io.IOException;

public class LongSumAggregator extends BasicAggregator<LongWritable> {

  @Override
  public LongWritable createInitialValue(WorkerContext context)
      throws IOException {
    return new LongWritable(0);
  }

  @Override
  public void aggregate(LongWritable value, Object item) throws IOException {
    // Each item must be a LongWritable; anything else fails the cast.
    value.set(value.get() + ((LongWritable) item).get());
  }

}
