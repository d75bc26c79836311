/* Stand-in for the service SDK's graph partitioner: the worker a vertex id belongs to. */
package com.aliyun.odps.graph;

import java.io.IOException;

import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.io.WritableComparable;

public abstract class Partitioner<I extends WritableComparable> {

  public void configure(Configuration conf) throws IOException {
  }

  public abstract int getPartition(I vertexId, int numPartitions);
}
