/*
 * Stand-in for the old MapReduce API's job configuration: the job's classes, task counts, inputs
 * and outputs are kept as configuration entries, so a copy of the JobConf is a copy of the job.
 */
package com.aliyun.odps.mapreduce;

import com.aliyun.odps.conf.Configurable;
import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.io.RawComparator;
import com.aliyun.odps.io.WritableComparable;
import com.aliyun.odps.io.WritableComparator;
import com.aliyun.odps.io.WritableUtils;

public class JobConf extends Configuration {

  public enum SplitMode {
    DEFAULT, ALLOW_NO_INPUT, SEQUENCE_SPLIT, SAMPLE_SPLIT;

    public int value() {
      return ordinal();
    }
  }

  public static final String MAPPER_CLASS = "odps.mapred.mapper.class";
  public static final String REDUCER_CLASS = "odps.mapred.reducer.class";
  public static final String COMBINER_CLASS = "odps.mapred.combiner.class";
  public static final String PARTITIONER_CLASS = "odps.mapred.partitioner.class";
  public static final String MAP_OUTPUT_KEY_CLASS = "odps.mapred.mapoutput.key.class";
  public static final String MAP_OUTPUT_VALUE_CLASS = "odps.mapred.mapoutput.value.class";
  public static final String KEY_COMPARATOR_CLASS = "odps.mapred.output.key.comparator.class";
  public static final String GROUPING_COMPARATOR_CLASS = "odps.mapred.output.group.comparator.class";
  public static final String NUM_MAP_TASKS = "odps.mapred.map.tasks";
  public static final String NUM_REDUCE_TASKS = "odps.mapred.reduce.tasks";
  public static final String SPLIT_MODE = "odps.mapred.input.split.mode";
  /** Inputs, one per line: table TAB partition TAB comma-separated columns TAB mapper class. */
  public static final String INPUT_TABLES = "odps.mapred.input.tables";
  /** Outputs, one per line: table TAB partition TAB label TAB overwrite. */
  public static final String OUTPUT_TABLES = "odps.mapred.output.tables";
  public static final String CACHE_RESOURCES = "odps.mapred.cache.resources";

  public JobConf() {
  }

  public JobConf(Configuration conf) {
    super(conf);
  }

  public void setMapperClass(Class<? extends Mapper> c) {
    setClass(MAPPER_CLASS, c, Mapper.class);
  }

  public Class<? extends Mapper> getMapperClass() {
    return (Class<? extends Mapper>) getClass(MAPPER_CLASS, Mapper.class);
  }

  public void setReducerClass(Class<? extends Reducer> c) {
    setClass(REDUCER_CLASS, c, Reducer.class);
  }

  public Class<? extends Reducer> getReducerClass() {
    return (Class<? extends Reducer>) getClass(REDUCER_CLASS, null);
  }

  public void setCombinerClass(Class<? extends Combiner> c) {
    setClass(COMBINER_CLASS, c, Combiner.class);
  }

  public Class<? extends Combiner> getCombinerClass() {
    return (Class<? extends Combiner>) getClass(COMBINER_CLASS, null);
  }

  public void setPartitionerClass(Class<? extends Partitioner> c) {
    setClass(PARTITIONER_CLASS, c, Partitioner.class);
  }

  public Class<? extends Partitioner> getPartitionerClass() {
    return (Class<? extends Partitioner>) getClass(PARTITIONER_CLASS, null);
  }

  public void setMapOutputKeyClass(Class<?> c) {
    set(MAP_OUTPUT_KEY_CLASS, c.getName());
  }

  public Class<?> getMapOutputKeyClass() {
    return getClass(MAP_OUTPUT_KEY_CLASS, null);
  }

  public void setMapOutputValueClass(Class<?> c) {
    set(MAP_OUTPUT_VALUE_CLASS, c.getName());
  }

  public Class<?> getMapOutputValueClass() {
    return getClass(MAP_OUTPUT_VALUE_CLASS, null);
  }

  public void setOutputKeyComparatorClass(Class<? extends RawComparator> c) {
    setClass(KEY_COMPARATOR_CLASS, c, RawComparator.class);
  }

  /** The key sort order: the class set, else the natural order of the map output key class. */
  public RawComparator getOutputKeyComparator() {
    Class<?> c = getClass(KEY_COMPARATOR_CLASS, null);
    if (c != null) {
      return (RawComparator) newInstance(c);
    }
    return WritableComparator.get(
        (Class<? extends WritableComparable>) getClass(MAP_OUTPUT_KEY_CLASS, WritableComparable.class));
  }

  public void setOutputValueGroupingComparator(Class<? extends RawComparator> c) {
    setClass(GROUPING_COMPARATOR_CLASS, c, RawComparator.class);
  }

  /** The grouping of keys for one reduce call: the class set, else the sort order. */
  public RawComparator getOutputValueGroupingComparator() {
    Class<?> c = getClass(GROUPING_COMPARATOR_CLASS, null);
    return c == null ? getOutputKeyComparator() : (RawComparator) newInstance(c);
  }

  /** A new instance of c; a Configurable one gets these settings. */
  private Object newInstance(Class<?> c) {
    Object o = WritableUtils.newInstance(c);
    if (o instanceof Configurable) {
      ((Configurable) o).setConf(this);
    }
    return o;
  }

  public void setNumMapTasks(int n) {
    setInt(NUM_MAP_TASKS, n);
  }

  public int getNumMapTasks() {
    return getInt(NUM_MAP_TASKS, 1);
  }

  public void setNumReduceTasks(int n) {
    setInt(NUM_REDUCE_TASKS, n);
  }

  public int getNumReduceTasks() {
    return getInt(NUM_REDUCE_TASKS, 1);
  }

  public void setInputSplitMode(SplitMode mode) {
    set(SPLIT_MODE, mode.name());
  }

  public SplitMode getInputSplitMode() {
    return SplitMode.valueOf(get(SPLIT_MODE, SplitMode.DEFAULT.name()));
  }

  public void setAllowNoInput(boolean allow) {
    setInputSplitMode(allow ? SplitMode.ALLOW_NO_INPUT : SplitMode.DEFAULT);
  }

  public boolean getAllowNoInput() {
    return getInputSplitMode() == SplitMode.ALLOW_NO_INPUT;
  }

  public void addCacheResources(String resourceNames) {
    String old = get(CACHE_RESOURCES);
    set(CACHE_RESOURCES, old == null || old.isEmpty() ? resourceNames : old + "," + resourceNames);
  }

  public String[] getCacheResources() {
    String v = get(CACHE_RESOURCES);
    return v == null || v.isEmpty() ? new String[0] : v.split(",");
  }

  public float getFloat(String name, float defaultValue) {
    String v = get(name);
    return v == null ? defaultValue : Float.parseFloat(v.trim());
  }

  public void setFloat(String name, float value) {
    set(name, Float.toString(value));
  }

  public void setTaskTimeout(int seconds) {
    setInt("odps.function.timeout", seconds);
  }

  /**
   * LocalJobRunner reads none of the sort, memory, CPU, JVM-option or attempt settings below, so
   * they have no effect when a job runs locally. On the service, they shape the task processes.
   */
  public void setSortMB(int mb) {
    setInt("odps.mapred.io.sort.mb", mb);
  }

  public void setIndexPercentForSortMB(float percent) {
    setFloat("odps.mapred.io.sort.record.percent", percent);
  }

  public void setMemoryForMapTask(long mb) {
    setLong("odps.mapred.map.memory", mb);
  }

  public void setMemoryForReduceTask(long mb) {
    setLong("odps.mapred.reduce.memory", mb);
  }

  public void setMapJavaOpts(String opts) {
    set("odps.mapred.map.java.opts", opts);
  }

  public void setReduceJavaOpts(String opts) {
    set("odps.mapred.reduce.java.opts", opts);
  }

  public void setCPUForMapTask(int cpu) {
    setInt("odps.mapred.map.cpu", cpu);
  }

  public void setCPUForReduceTask(int cpu) {
    setInt("odps.mapred.reduce.cpu", cpu);
  }

  public void setMaxMapAttempts(int n) {
    setInt("odps.mapred.map.max.attempts", n);
  }

  public void setMaxReduceAttempts(int n) {
    setInt("odps.mapred.reduce.max.attempts", n);
  }

  public void setLogLevel(String level) {
    set("odps.mapred.log.level", level);
  }

  public void setJobPriority(int priority) {
    setInt("odps.instance.priority", priority);
  }

  public int getJobPriority() {
    return getInt("odps.instance.priority", 9);
  }
}
