// Stand-in for the Fuxi (cluster scheduler) DAG API class of the same name: only what 006 calls.
package com.aliyun.fuxi.dag.api;

import com.aliyun.fuxi.common.Configuration;
import com.aliyun.fuxi.dag.api.descriptor.VertexManagerPluginDescriptor;

/** Builds the vertex manager plugin of a recursive (tree-aggregating) shuffle. */
public class RecursiveBuilder {
  private final Configuration conf;

  private RecursiveBuilder(Configuration conf) {
    this.conf = new Configuration(conf);
  }

  public static RecursiveBuilder createConfigBuilder(Configuration conf) {
    return new RecursiveBuilder(conf);
  }

  public RecursiveBuilder setIntermediateVertexManager(boolean intermediate) {
    conf.setBoolean("fuxi.recursive-shuffle-intermediate-vertex", intermediate);
    return this;
  }

  public VertexManagerPluginDescriptor build() {
    return new VertexManagerPluginDescriptor("RecursiveShuffleVertexManager", conf);
  }
}
