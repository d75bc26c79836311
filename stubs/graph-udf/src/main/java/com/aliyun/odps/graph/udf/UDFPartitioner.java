/* Stand-in for the service's interactive graph runtime: places vertices by the load UDF's LoadPartitioner (@LoadAnnotation). */
package com.aliyun.odps.graph.udf;

import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.graph.Partitioner;
import com.aliyun.odps.io.Text;

import java.io.IOException;

public class UDFPartitioner extends Partitioner<Text> {

  private LoadPartitioner partitioner;

  @Override
  public void configure(Configuration conf) throws IOException {
    partitioner = UDFRuntime.create(UDFRuntime.load(conf).partitioner());
    partitioner.configure(conf);
  }

  @Override
  public int getPartition(Text vertexId, int numPartitions) {
    return partitioner.getPartition(vertexId, numPartitions);
  }
}
