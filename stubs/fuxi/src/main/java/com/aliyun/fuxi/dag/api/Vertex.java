// Stand-in for the Fuxi (cluster scheduler) DAG API class of the same name: only what 006 calls.
package com.aliyun.fuxi.dag.api;

import com.aliyun.fuxi.common.Resource;
import com.aliyun.fuxi.dag.api.descriptor.ProcessorDescriptor;
import com.aliyun.fuxi.dag.api.descriptor.VertexManagerPluginDescriptor;
import java.util.LinkedHashMap;
import java.util.Map;

public class Vertex {
  private final String name;
  private final ProcessorDescriptor processor;
  private final int parallelism;
  private final Resource resource;
  private final boolean control;
  private final Map<String, String> conf = new LinkedHashMap<>();
  private VertexManagerPluginDescriptor vertexManagerPlugin;

  private Vertex(String name, ProcessorDescriptor processor, int parallelism, Resource resource, boolean control) {
    this.name = name;
    this.processor = processor;
    this.parallelism = parallelism;
    this.resource = resource;
    this.control = control;
  }

  public static Vertex create(String name, ProcessorDescriptor processor, int parallelism, Resource resource) {
    return new Vertex(name, processor, parallelism, resource, false);
  }

  public static Vertex createControlVertex(String name, ProcessorDescriptor processor, int parallelism) {
    return new Vertex(name, processor, parallelism, null, true);
  }

  public Vertex setConf(String key, String value) {
    conf.put(key, value);
    return this;
  }

  public Map<String, String> getConf() {
    return conf;
  }

  public Vertex setVertexManagerPlugin(VertexManagerPluginDescriptor plugin) {
    this.vertexManagerPlugin = plugin;
    return this;
  }

  public boolean isControlVertex() {
    return control;
  }

  public String getName() {
    return name;
  }

  public int getParallelism() {
    return parallelism;
  }

  public Resource getResource() {
    return resource;
  }

  public ProcessorDescriptor getProcessor() {
    return processor;
  }

  public VertexManagerPluginDescriptor getVertexManagerPlugin() {
    return vertexManagerPlugin;
  }
}
