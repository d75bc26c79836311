/* Stand-in for the service's interactive graph runtime: makes each loaded vertex by the load UDF's LoadResolver (@LoadAnnotation). */
package com.aliyun.odps.graph.udf;

import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.graph.JobConf;
import com.aliyun.odps.graph.Vertex;
import com.aliyun.odps.graph.VertexChanges;
import com.aliyun.odps.graph.VertexResolver;
import com.aliyun.odps.io.Text;

import java.io.IOException;

public class UDFLoadingVertexResolver
    extends VertexResolver<Text, UDFProperties, UDFProperties, Message> implements ResolveContext {

  private Configuration conf;
  private LoadResolver resolver;

  @Override
  public void configure(Configuration conf) throws IOException {
    this.conf = conf;
    resolver = UDFRuntime.create(UDFRuntime.load(conf).resolver());
    resolver.configure(conf);
  }

  @Override
  public Vertex<Text, UDFProperties, UDFProperties, Message> resolve(Text vertexId,
      Vertex<Text, UDFProperties, UDFProperties, Message> vertex,
      VertexChanges<Text, UDFProperties, UDFProperties, Message> vertexChanges,
      boolean hasMessages) throws IOException {
    return (Vertex<Text, UDFProperties, UDFProperties, Message>) resolver.resolve(vertexId,
        vertexChanges, this);
  }

  @Override
  public String[] getArguments() {
    return UDFRuntime.args(conf).toArray(new String[0]);
  }

  @Override
  public UDFVertex createVertex() {
    return new UDFVertexImpl();
  }

  @Override
  public int getNumWorkers() {
    return conf.getInt(JobConf.WORKER_NUM, 1);
  }

  @Override
  public Configuration getConfiguration() {
    return conf;
  }
}
