/* Stand-in for the service SDK's default graph partitioner: the id's hash code modulo the worker count. */
package com.aliyun.odps.graph.partitioner;

import com.aliyun.odps.graph.Partitioner;
import com.aliyun.odps.io.WritableComparable;

public class HashPartitioner<I extends WritableComparable> extends Partitioner<I> {

  @Override
  public int getPartition(I vertexId, int numPartitions) {
    return (vertexId.hashCode() & Integer.MAX_VALUE) % numPartitions;
  }
}
