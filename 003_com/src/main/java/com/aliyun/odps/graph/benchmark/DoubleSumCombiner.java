/*
 * Merges two double messages for one vertex by adding the second into the first in place. Many
 * messages collapse into one that carries their sum, so with 0.1 and 0.25 the combined message
 * holds 0.35.
 */
package com.aliyun.odps.graph.benchmark;

import com.aliyun.odps.graph.Combiner;
import com.aliyun.odps.io.DoubleWritable;
import com.aliyun.odps.io.LongWritable;

import java.io.IOException;

/**
 * A combiner that combines double values by summing them.
 */
public class DoubleSumCombiner extends
    Combiner<LongWritable, DoubleWritable> {

  @Override
  public void combine(LongWritable vertexId, DoubleWritable combinedMessage,
          DoubleWritable messageToCombine) throws IOException {
      combinedMessage.set(combinedMessage.get() + messageToCombine.get());
  }
}
