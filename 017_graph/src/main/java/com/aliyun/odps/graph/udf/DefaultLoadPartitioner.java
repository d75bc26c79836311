/*
 * Assigns each vertex id to a worker by passing it to one hash partitioner over Text ids that this
 * instance keeps for its lifetime.
 */
package com.aliyun.odps.graph.udf;

import com.aliyun.odps.graph.partitioner.HashPartitioner;
import com.aliyun.odps.io.Text;

public class DefaultLoadPartitioner extends LoadPartitioner {

  private final HashPartitioner<Text> __hashPartitioner =new HashPartitioner<Text>();
  
  @Override
  public int getPartition(Text vertexId, int numPartitions) {
    return __hashPartitioner.getPartition(vertexId, numPartitions);
  }
  
}
