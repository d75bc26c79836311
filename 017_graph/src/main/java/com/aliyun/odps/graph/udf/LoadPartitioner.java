/*
 * Maps a vertex id to a worker index, and configure does nothing unless a subclass overrides it.
 */
package com.aliyun.odps.graph.udf;

import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.io.Text;

import java.io.IOException;

public abstract class LoadPartitioner {

  public void configure(Configuration configuration) throws IOException {
  }

  public abstract int getPartition(Text vertexId, int numWorkers);
}
