/* Stand-in for the service SDK's MapReduce Partitioner: picks the reduce task of a map output pair. */
package com.aliyun.odps.mapred;

import com.aliyun.odps.data.Record;
import com.aliyun.odps.mapred.conf.JobConf;

public abstract class Partitioner {

  public void configure(JobConf job) {
  }

  public abstract int getPartition(Record key, Record value, int numPartitions);
}
