// Stand-in for the Fuxi (cluster scheduler) DAG API class of the same name: only what 006 calls.
package com.aliyun.fuxi.dag.api.descriptor;

import com.aliyun.fuxi.common.Configuration;

public class VertexManagerPluginDescriptor {
  private final String name;
  private final Configuration conf;

  public VertexManagerPluginDescriptor(String name, Configuration conf) {
    this.name = name;
    this.conf = conf;
  }

  public String getName() {
    return name;
  }

  public Configuration getConf() {
    return conf;
  }
}
