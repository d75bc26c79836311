/*
 * Stand-in for the service SDK's graph job configuration: the job's classes, sizes, inputs and
 * outputs kept as settings (inputs and outputs one per line), so a copy is a copy of the job.
 */
package com.aliyun.odps.graph;

import java.io.IOException;

import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.io.TableInfo;

public class JobConf extends Configuration {

  public static final String VERTEX_CLASS = "odps.graph.vertex.class";
  public static final String GRAPH_LOADER_CLASS = "odps.graph.loader.class";
  public static final String LOADING_VERTEX_RESOLVER_CLASS = "odps.graph.loading.vertex.resolver.class";
  public static final String COMPUTING_VERTEX_RESOLVER_CLASS = "odps.graph.computing.vertex.resolver.class";
  public static final String COMBINER_CLASS = "odps.graph.combiner.class";
  public static final String PARTITIONER_CLASS = "odps.graph.partitioner.class";
  public static final String AGGREGATOR_CLASSES = "odps.graph.aggregator.classes";
  public static final String WORKER_COMPUTER_CLASS = "odps.graph.worker.computer.class";
  public static final String MAX_ITERATION = "odps.graph.max.iteration";
  public static final String WORKER_NUM = "odps.graph.worker.num";
  public static final String RUNTIME_PARTITIONING = "odps.graph.use.runtime.partitioning";
  public static final String CHECKPOINT_FREQUENCY = "odps.graph.checkpoint.superstep.frequency";
  public static final String SPLIT_SIZE = "odps.graph.split.size";
  public static final String JOB_PRIORITY = "odps.instance.priority";
  public static final String CACHE_RESOURCES = "odps.graph.cache.resources";
  public static final String MAX_ATTEMPTS = "odps.graph.max.attempts";
  public static final String ATTEMPT = "odps.graph.node.attempt";
  /** Inputs, one per line: [project.]table TAB partition TAB comma-separated columns. */
  public static final String INPUT_TABLES = "odps.graph.input.tables";
  /** Outputs, one per line: [project.]table TAB partition TAB label. */
  public static final String OUTPUT_TABLES = "odps.graph.output.tables";
  public static final String DEFAULT_LABEL = "__default__";

  public JobConf() {
  }

  public JobConf(Configuration conf) {
    super(conf);
  }

  public void setVertexClass(Class<? extends Vertex> c) {
    setClass(VERTEX_CLASS, c, Vertex.class);
  }

  public void setGraphLoaderClass(Class<? extends GraphLoader> c) {
    setClass(GRAPH_LOADER_CLASS, c, GraphLoader.class);
  }

  public void setLoadingVertexResolverClass(Class<? extends VertexResolver> c) {
    setClass(LOADING_VERTEX_RESOLVER_CLASS, c, VertexResolver.class);
  }

  public void setComputingVertexResolverClass(Class<? extends VertexResolver> c) {
    setClass(COMPUTING_VERTEX_RESOLVER_CLASS, c, VertexResolver.class);
  }

  public void setCombinerClass(Class<? extends Combiner> c) {
    setClass(COMBINER_CLASS, c, Combiner.class);
  }

  public void setPartitionerClass(Class<? extends Partitioner> c) {
    setClass(PARTITIONER_CLASS, c, Partitioner.class);
  }

  /** The job's aggregators; getLastAggregatedValue(i) is the value of the i-th. */
  public void setAggregatorClass(Class<? extends Aggregator>... classes) {
    StringBuilder sb = new StringBuilder();
    for (Class<? extends Aggregator> c : classes) {
      sb.append(sb.length() == 0 ? "" : ",").append(c.getName());
    }
    set(AGGREGATOR_CLASSES, sb.toString());
  }

  public void setWorkerComputerClass(Class<? extends WorkerComputer> c) {
    setClass(WORKER_COMPUTER_CLASS, c, WorkerComputer.class);
  }

  /** The most supersteps to run; 0 or less: until every vertex has halted and no message is left. */
  public void setMaxIteration(int maxIteration) {
    setInt(MAX_ITERATION, maxIteration);
  }

  public int getMaxIteration() {
    return getInt(MAX_ITERATION, -1);
  }

  public void setNumWorkers(int n) {
    setInt(WORKER_NUM, n);
  }

  /** true (default): loaded vertices move to the worker their partitioner names; false: they stay where loaded. */
  public void setRuntimePartitioning(boolean runtimePartitioning) {
    setBoolean(RUNTIME_PARTITIONING, runtimePartitioning);
  }

  public void setCheckpointSuperstepFrequency(int frequency) {
    setInt(CHECKPOINT_FREQUENCY, frequency);
  }

  public void setSplitSize(long splitSizeMB) {
    setLong(SPLIT_SIZE, splitSizeMB);
  }

  public void setJobPriority(int priority) {
    setInt(JOB_PRIORITY, priority);
  }

  public void addInput(TableInfo tbl) {
    addInput(tbl, null);
  }

  public void addInput(TableInfo tbl, String[] cols) {
    append(INPUT_TABLES, name(tbl.getProjectName(), tbl.getTableName()) + "\t" + tbl.getPartSpec()
                         + "\t" + (cols == null ? "" : String.join(",", cols)));
  }

  public void addInput(com.aliyun.odps.data.TableInfo tbl) throws IOException {
    append(INPUT_TABLES, name(tbl.getProjectName(), tbl.getTableName()) + "\t"
                         + tbl.getPartPath().replaceAll("/$", "") + "\t");
  }

  public void addOutput(TableInfo tbl) {
    addOutput(tbl, DEFAULT_LABEL);
  }

  public void addOutput(TableInfo tbl, String label) {
    append(OUTPUT_TABLES, name(tbl.getProjectName(), tbl.getTableName()) + "\t"
                          + tbl.getPartSpec() + "\t" + label);
  }

  public void addOutput(com.aliyun.odps.data.TableInfo tbl) throws IOException {
    append(OUTPUT_TABLES, name(tbl.getProjectName(), tbl.getTableName()) + "\t"
                          + tbl.getPartPath().replaceAll("/$", "") + "\t"
                          + (tbl.getLabel() == null ? DEFAULT_LABEL : tbl.getLabel()));
  }

  /** Adds resources (comma-separated names) the job's workers read. */
  public void addResource(String resourceNames) throws IOException {
    String old = get(CACHE_RESOURCES);
    set(CACHE_RESOURCES, old == null || old.isEmpty() ? resourceNames : old + "," + resourceNames);
  }

  private static String name(String project, String table) {
    return project == null || project.isEmpty() ? table : project + "." + table;
  }

  private void append(String key, String line) {
    String old = get(key);
    set(key, old == null ? line : old + "\n" + line);
  }
}
