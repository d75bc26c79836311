/* Stand-in for the service SDK's graph message combiner: folds the messages for one vertex into one. */
package com.aliyun.odps.graph;

import java.io.IOException;

import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.io.Writable;
import com.aliyun.odps.io.WritableComparable;

public abstract class Combiner<I extends WritableComparable, M extends Writable> {

  public void configure(Configuration conf) throws IOException {
  }

  public abstract void combine(I vertexId, M combinedMessage, M messageToCombine)
      throws IOException;
}
