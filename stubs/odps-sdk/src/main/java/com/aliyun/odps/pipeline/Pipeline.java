/*
 * Stand-in for the service SDK's MapReduce pipeline (a chain of one mapper and any number of
 * reducers, set on a job): each node names its class, the key and value schema of its output, the
 * key columns its output is partitioned and sorted by, and its task count. The builder's setters
 * apply to the node added last; the job's runner walks getNodes() in order.
 */
package com.aliyun.odps.pipeline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.aliyun.odps.Column;

public class Pipeline {

  public static class TransformNode {

    private final String type;
    private final Class<?> transformClass;
    private Column[] outputKeySchema;
    private Column[] outputValueSchema;
    private String[] partitionColumns;
    private String[] outputKeySortColumns;
    private int numTasks = -1;

    TransformNode(String type, Class<?> transformClass) {
      this.type = type;
      this.transformClass = transformClass;
    }

    /** "map" or "reduce". */
    public String getType() {
      return type;
    }

    public Class<?> getTransformClass() {
      return transformClass;
    }

    public Column[] getOutputKeySchema() {
      return outputKeySchema;
    }

    public Column[] getOutputValueSchema() {
      return outputValueSchema;
    }

    public String[] getPartitionColumns() {
      return partitionColumns;
    }

    public String[] getOutputKeySortColumns() {
      return outputKeySortColumns;
    }

    /** -1 when not set. */
    public int getNumTasks() {
      return numTasks;
    }
  }

  public static class Builder {

    private final List<TransformNode> nodes = new ArrayList<>();

    public Builder addMapper(Class<?> mapper) {
      if (!nodes.isEmpty()) {
        throw new IllegalStateException("A pipeline starts with its only mapper");
      }
      nodes.add(new TransformNode("map", mapper));
      return this;
    }

    public Builder addReducer(Class<?> reducer) {
      if (nodes.isEmpty()) {
        throw new IllegalStateException("A pipeline needs a mapper before a reducer");
      }
      nodes.add(new TransformNode("reduce", reducer));
      return this;
    }

    private TransformNode last() {
      if (nodes.isEmpty()) {
        throw new IllegalStateException("Add a mapper or reducer first");
      }
      return nodes.get(nodes.size() - 1);
    }

    public Builder setOutputKeySchema(Column[] schema) {
      last().outputKeySchema = schema;
      return this;
    }

    public Builder setOutputValueSchema(Column[] schema) {
      last().outputValueSchema = schema;
      return this;
    }

    public Builder setPartitionColumns(String[] columns) {
      last().partitionColumns = columns;
      return this;
    }

    public Builder setOutputKeySortColumns(String[] columns) {
      last().outputKeySortColumns = columns;
      return this;
    }

    public Builder setNumTasks(int n) {
      last().numTasks = n;
      return this;
    }

    public Pipeline createPipeline() {
      return new Pipeline(nodes);
    }
  }

  private final List<TransformNode> nodes;

  private Pipeline(List<TransformNode> nodes) {
    this.nodes = Collections.unmodifiableList(new ArrayList<>(nodes));
  }

  public static Builder builder() {
    return new Builder();
  }

  public List<TransformNode> getNodes() {
    return nodes;
  }

  public int getNodeNum() {
    return nodes.size();
  }

  public TransformNode getNode(int index) {
    return nodes.get(index);
  }
}
