/* Stand-in for the old MapReduce API's Partitioner: picks the reduce task of a map output pair. */
package com.aliyun.odps.mapreduce;

public abstract class Partitioner<KEY, VALUE> {

  /** Called with the job's configuration before the first getPartition. */
  public void configure(JobConf job) {
  }

  public abstract int getPartition(KEY key, VALUE value, int numPartitions);
}
