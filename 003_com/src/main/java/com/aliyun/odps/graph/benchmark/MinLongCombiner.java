/*
 * Merges two long messages for one vertex by keeping the smaller value in the combined message, so
 * only the minimum survives. With 7 and 3, the combined message ends up holding 3.
 */
package com.aliyun.odps.graph.benchmark;

import com.aliyun.odps.graph.Combiner;
import com.aliyun.odps.io.LongWritable;

import java.io.IOException;

/**
 * A combiner that combines long values by eliminate bigger values.
 */
public class MinLongCombiner extends Combiner<LongWritable, LongWritable> {

  @Override
  public void combine(LongWritable vertexId, LongWritable combinedMessage,
                      LongWritable messageToCombine) throws IOException {
    if (combinedMessage.get() > messageToCombine.get()) {
      combinedMessage.set(messageToCombine.get());
    }
  }
}
