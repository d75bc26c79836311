/*
 * Stand-in for the service SDK's MapReduce job configuration: classes, map output key/value
 * schemas, sort/grouping/partition columns, task counts, inputs and outputs, all kept as
 * configuration entries.
 */
package com.aliyun.odps.mapred.conf;

import com.aliyun.odps.Column;
import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.mapred.Mapper;
import com.aliyun.odps.mapred.Partitioner;
import com.aliyun.odps.mapred.Reducer;
import com.aliyun.odps.mapred.utils.SchemaUtils;

public class JobConf extends Configuration {

  public enum SortOrder {
    ASC, DESC
  }

  /** Inputs, one per line: [project.]table TAB partition TAB comma-separated columns TAB label. */
  public static final String INPUT_TABLES = "odps.mapred.input.tables";
  /** Outputs, one per line: [project.]table TAB partition TAB label TAB overwrite. */
  public static final String OUTPUT_TABLES = "odps.mapred.output.tables";

  public JobConf() {
  }

  public JobConf(Configuration conf) {
    super(conf);
  }

  public void setMapperClass(Class<? extends Mapper> c) {
    setClass("odps.mapred.mapper.class", c, Mapper.class);
  }

  public Class<? extends Mapper> getMapperClass() {
    return (Class<? extends Mapper>) getClass("odps.mapred.mapper.class", null);
  }

  public void setReducerClass(Class<? extends Reducer> c) {
    setClass("odps.mapred.reducer.class", c, Reducer.class);
  }

  public Class<? extends Reducer> getReducerClass() {
    return (Class<? extends Reducer>) getClass("odps.mapred.reducer.class", null);
  }

  public void setCombinerClass(Class<? extends Reducer> c) {
    setClass("odps.mapred.combiner.class", c, Reducer.class);
  }

  public Class<? extends Reducer> getCombinerClass() {
    return (Class<? extends Reducer>) getClass("odps.mapred.combiner.class", null);
  }

  public void setPartitionerClass(Class<? extends Partitioner> c) {
    setClass("odps.mapred.partitioner.class", c, Partitioner.class);
  }

  public Class<? extends Partitioner> getPartitionerClass() {
    return (Class<? extends Partitioner>) getClass("odps.mapred.partitioner.class", null);
  }

  public void setMapOutputKeySchema(Column[] schema) {
    set("odps.mapred.mapoutput.key.schema", SchemaUtils.toString(schema));
  }

  public Column[] getMapOutputKeySchema() {
    String s = get("odps.mapred.mapoutput.key.schema");
    return s == null ? null : SchemaUtils.fromString(s);
  }

  public void setMapOutputValueSchema(Column[] schema) {
    set("odps.mapred.mapoutput.value.schema", SchemaUtils.toString(schema));
  }

  public Column[] getMapOutputValueSchema() {
    String s = get("odps.mapred.mapoutput.value.schema");
    return s == null ? null : SchemaUtils.fromString(s);
  }

  public void setOutputKeySortColumns(String[] cols) {
    set("odps.mapred.output.key.sort.columns", String.join(",", cols));
  }

  /** The columns map output is sorted by: those set, else every key column. */
  public String[] getOutputKeySortColumns() {
    return columns("odps.mapred.output.key.sort.columns");
  }

  public void setOutputKeySortOrder(SortOrder[] order) {
    StringBuilder sb = new StringBuilder();
    for (SortOrder o : order) {
      sb.append(sb.length() == 0 ? "" : ",").append(o.name());
    }
    set("odps.mapred.output.key.sort.order", sb.toString());
  }

  public SortOrder[] getOutputKeySortOrder() {
    String s = get("odps.mapred.output.key.sort.order");
    String[] cols = getOutputKeySortColumns();
    SortOrder[] order = new SortOrder[cols.length];
    String[] given = s == null || s.isEmpty() ? new String[0] : s.split(",");
    for (int i = 0; i < order.length; i++) {
      order[i] = i < given.length ? SortOrder.valueOf(given[i].trim()) : SortOrder.ASC;
    }
    return order;
  }

  public void setOutputGroupingColumns(String[] cols) {
    set("odps.mapred.output.group.columns", String.join(",", cols));
  }

  /** The columns map output is grouped by for one reduce call: those set, else the sort columns. */
  public String[] getOutputGroupingColumns() {
    String s = get("odps.mapred.output.group.columns");
    return s == null ? getOutputKeySortColumns() : s.split(",");
  }

  public void setPartitionColumns(String[] cols) {
    set("odps.mapred.partition.columns", String.join(",", cols));
  }

  /** The columns map output is partitioned by: those set, else every key column. */
  public String[] getPartitionColumns() {
    return columns("odps.mapred.partition.columns");
  }

  private String[] columns(String name) {
    String s = get(name);
    if (s != null) {
      return s.split(",");
    }
    Column[] key = getMapOutputKeySchema();
    String[] cols = new String[key == null ? 0 : key.length];
    for (int i = 0; i < cols.length; i++) {
      cols[i] = key[i].getName();
    }
    return cols;
  }

  /**
   * This count is only stored. The local runner starts one map task per input table or partition
   * and never reads it or the split size.
   */
  public void setNumMapTasks(int n) {
    setInt("odps.stage.mapper.num", n);
  }

  public int getNumMapTasks() {
    return getInt("odps.stage.mapper.num", 1);
  }

  public void setNumReduceTasks(int n) {
    setInt("odps.stage.reducer.num", n);
  }

  public int getNumReduceTasks() {
    return getInt("odps.stage.reducer.num", 1);
  }

  /** Size of a map input split in MB. */
  public void setSplitSize(long mb) {
    setLong("odps.stage.mapper.split.size", mb);
  }

  public long getSplitSize() {
    return getLong("odps.stage.mapper.split.size", 256);
  }

  /**
   * The priority is only stored. The local runner runs each submitted job at once in its own
   * thread, so the priority has no effect on when it runs.
   */
  public void setInstancePriority(int priority) {
    setInt("odps.instance.priority", priority);
  }

  public int getInstancePriority() {
    return getInt("odps.instance.priority", 9);
  }

  public void setJobPriority(int priority) {
    setInstancePriority(priority);
  }

  public void setResources(String resourceNames) {
    set("odps.mapred.resources", resourceNames);
  }

  public String[] getResources() {
    String s = get("odps.mapred.resources");
    return s == null || s.isEmpty() ? new String[0] : s.split(",");
  }

  public void addResource(String resourceName) {
    String s = get("odps.mapred.resources");
    set("odps.mapred.resources", s == null || s.isEmpty() ? resourceName : s + "," + resourceName);
  }
}
