/*
 * Presents a SQL function of the script through the metadata Table interface, so it can be looked
 * up like a virtual view. Project, name and schema come from the constructor, and the view text is
 * the function definition's printed form. Questions about owner, times, storage, partitions and
 * statistics get fixed empty, zero, negative or null answers, and the maintenance calls do
 * nothing.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.compiler.meta.Cluster;
import com.aliyun.odps.compiler.meta.MetaData;
import com.aliyun.odps.compiler.meta.Partition;
import com.aliyun.odps.compiler.meta.Shard;
import com.aliyun.odps.compiler.meta.StatisticCounter;
import com.aliyun.odps.compiler.meta.StorageDescriptor;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.compiler.meta.TableSchema;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A SQL function of the script seen as a table: a virtual view whose query is the function's
 * body. It holds no data, so it has no partitions, storage or statistics.
 */
public class SqlFunctionTable implements Table {

  private final String project;
  private final String name;
  private final TableSchema schema;
  private final FunctionDefinition function;
  /**
   * Starts empty and is returned as the same map by getParameters, so entries a caller puts there
   * stay on this table.
   */
  private final Map<String, String> parameters = new HashMap<String, String>();

  public SqlFunctionTable(String project, String name, TableSchema schema,
                          FunctionDefinition function) {
    this.project = project;
    this.name = name;
    this.schema = schema;
    this.function = function;
  }

  public FunctionDefinition getFunction() {
    return function;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getProject() {
    return project;
  }

  @Override
  public String getOwner() {
    return "";
  }

  @Override
  public Date getCreationTime() {
    // Each call returns a new Date at the epoch start, so a caller changing it does not change
    // what the next call returns.
    return new Date(0);
  }

  @Override
  public Date getLastModifiedTime() {
    return new Date(0);
  }

  @Override
  public Category getCategory() {
    return Category.VIRTUAL_VIEW;
  }

  @Override
  public String getComment() {
    return null;
  }

  @Override
  public String getTableId() {
    // Built from project and name; project p and name f give TableId.p.f.
    return "TableId." + project + "." + name;
  }

  @Override
  public TableSchema getSchema() {
    return schema;
  }

  @Override
  public StorageDescriptor getStorageDescriptor() {
    return null;
  }

  @Override
  public long getSize() {
    return 0;
  }

  @Override
  public long countSize() {
    return 0;
  }

  @Override
  public int getRetention() {
    return -1;
  }

  @Override
  public Iterable<Partition> getPartitions() {
    // The function holds no data, so there are no partitions to list, and getPartition below
    // returns null for any spec.
    return Collections.emptyList();
  }

  @Override
  public Partition getPartition(PartitionSpec partitionSpec) {
    return null;
  }

  @Override
  public Shard getShard() {
    return null;
  }

  @Override
  public boolean isVirtualView() {
    return true;
  }

  @Override
  public String getViewText() {
    // The view text is whatever the function definition prints, and the expanded text is the same
    // string with no further expansion.
    return function.toString();
  }

  @Override
  public String getViewExpandedText() {
    return getViewText();
  }

  @Override
  public Map<String, String> getParameters() {
    return parameters;
  }

  @Override
  public boolean isExternal() {
    return false;
  }

  @Override
  public boolean isExstorePhysical() {
    return false;
  }

  @Override
  public List<StatisticCounter> getUserStats() {
    return Collections.emptyList();
  }

  @Override
  public String getLocation4Read() {
    return null;
  }

  @Override
  public MetaData getMetaData() {
    return null;
  }

  @Override
  public Cluster getCluster() {
    return null;
  }

  /**
   * Neither call has stored data or cached state to check or clear, so both return at once.
   */
  @Override
  public void checkDataVersion() {
  }

  @Override
  public void reset() {
  }

  @Override
  public Boolean updateUserStatValue(String statName, String value) {
    // Nothing is stored; the answer is false for any statistic name and value.
    return false;
  }
}
