/*
 * Picks a load partition from the key's hash; Math.abs of the remainder keeps it between 0 and
 * numPartition-1.
 */
package com.zallavel.graph;

import com.aliyun.odps.graph.udf.LoadPartitioner;
import com.aliyun.odps.io.Text;

class MyPartitioner extends LoadPartitioner {
  @Override
  public int getPartition(Text key, int numPartition) {
    System.out.println(this.getClass().getName() + "---" + key);
    return Math.abs(key.hashCode() % numPartition);
  }
}
