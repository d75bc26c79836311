/*
 * Stands for one metastore table whose fields fill in stages. Project and name are set up front;
 * the owner, schema, statistics and other inner getters first call getInnerTable so its
 * table.inner load can fill them, and update accepts only the first fuller copy until reset.
 * Partitions live in one insertion-ordered map keyed by spec string that all the partition loaders
 * share, but the whole-list and range queries answer from it only after partitionsLoaded is set or
 * in the full load mode. reset drops the loaded state so later calls load again, and copy makes a
 * new table that shares most values but clones cluster, metadata and partitions.
 */
package com.aliyun.odps.meta2.model;

import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.compiler.meta.Cluster;
import com.aliyun.odps.compiler.meta.MetaData;
import com.aliyun.odps.compiler.meta.Partition;
import com.aliyun.odps.compiler.meta.Shard;
import com.aliyun.odps.compiler.meta.StatisticCounter;
import com.aliyun.odps.compiler.meta.StatisticCounterValue;
import com.aliyun.odps.compiler.meta.StorageDescriptor;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.compiler.meta.TableSchema;
import com.aliyun.odps.meta.exception.MetaException;
import com.aliyun.odps.meta.util.PartitionUtils;
import com.aliyun.odps.meta2.aop.Load;
import com.aliyun.odps.meta2.aop.Update;
import com.aliyun.odps.meta2.serde.SerDeUtil;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A table of the lazy model. What the metastore returns with the table (schema, storage,
 * parameters, statistics) is filled by the "table.inner" loader on first use; partitions, shard,
 * read location, data version and counted size each have their own loader. The @Load methods
 * return null while their field is unset, which makes the interceptor load it.
 */
public class TableModel implements Table, Model<TableModel>, Updatable<TableModel> {
  private String project;
  private String name;
  private String tableId;
  private String owner;
  private String comment;
  private Category category;
  private TableSchema schema;
  private StorageDescriptor storageDescriptor;
  private Map<String, String> parameters;
  private Date creationTime;
  private Date lastModifiedTime;
  private String viewText;
  private String viewExpandedText;
  private Cluster cluster;
  private List<StatisticCounter> userStats;
  private Iterable<StatisticCounterValue> statisticCounterValues;
  private MetaData metaData;
  /**
   * -1 unless JSON sets it; there is no setter, reading it triggers no load, and copy carries it
   * over.
   */
  private int retention = -1;
  /**
   * Only the string "full" changes behaviour; any other value, null included, leaves partition
   * lookups going through the loader.
   */
  private String loadMode;

  /**
   * Keyed by the partition spec string, the same form getPartition(PartitionSpec) converts to; the
   * linked map keeps the order partitions were added, which getPartitions returns.
   */
  private Map<String, PartitionModel> partitions = Maps.newLinkedHashMap();
  private Shard shard;
  private String location;
  private Boolean isValidData;
  private Long statSize;

  /**
   * null means the inner fields are not filled yet; isLoaded() tests only for non-null, so TRUE
   * and FALSE both count as loaded.
   */
  private Boolean isLoaded;
  /**
   * transient, so Gson neither writes nor reads it; a table read from JSON or made by copy starts
   * with false.
   */
  private transient boolean partitionsLoaded;

  public void setProject(String project) {
    this.project = project;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setTableId(String tableId) {
    this.tableId = tableId;
  }

  public void setOwner(String owner) {
    this.owner = owner;
  }

  public void setComment(String comment) {
    this.comment = comment;
  }

  public void setCategory(Category category) {
    this.category = category;
  }

  public void setSchema(TableSchema schema) {
    this.schema = schema;
  }

  public void setStorageDescriptor(StorageDescriptor storageDescriptor) {
    this.storageDescriptor = storageDescriptor;
  }

  public void setParameters(Map<String, String> parameters) {
    this.parameters = parameters;
  }

  public void setCreationTime(Date creationTime) {
    this.creationTime = creationTime;
  }

  public void setLastModifiedTime(Date lastModifiedTime) {
    this.lastModifiedTime = lastModifiedTime;
  }

  public void setViewText(String viewText) {
    this.viewText = viewText;
  }

  public void setViewExpandedText(String viewExpandedText) {
    this.viewExpandedText = viewExpandedText;
  }

  public void setCluster(Cluster cluster) {
    this.cluster = cluster;
  }

  public void setUserStats(List<StatisticCounter> userStats) {
    this.userStats = userStats;
  }

  public void setStatisticCounterValues(Iterable<StatisticCounterValue> values) {
    this.statisticCounterValues = values;
  }

  public void setMetaData(MetaData metaData) {
    this.metaData = metaData;
  }

  public void setLocation(String location) {
    this.location = location;
  }

  public void setLoaded(Boolean loaded) {
    this.isLoaded = loaded;
  }

  /**
   * "full" marks a table whose partitions came with it (an offline dump).
   */
  public void setLoadMode(String loadMode) {
    this.loadMode = loadMode;
  }

  public String getLoadMode() {
    return loadMode;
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
    // The Boolean returned by getInnerTable is ignored here and in the other getters; the call
    // exists only so its load can fill the field before it is read.
    getInnerTable();
    return owner;
  }

  @Override
  public Date getCreationTime() {
    getInnerTable();
    return creationTime;
  }

  @Override
  public Date getLastModifiedTime() {
    getInnerTable();
    return lastModifiedTime;
  }

  @Override
  public Category getCategory() {
    getInnerTable();
    return category;
  }

  @Override
  public String getComment() {
    getInnerTable();
    return comment;
  }

  @Override
  public String getTableId() {
    getInnerTable();
    return tableId;
  }

  @Override
  public TableSchema getSchema() {
    getInnerTable();
    return schema;
  }

  @Override
  public StorageDescriptor getStorageDescriptor() {
    getInnerTable();
    return storageDescriptor;
  }

  @Override
  public Map<String, String> getParameters() {
    getInnerTable();
    // Created on demand and kept, so callers can put keys even when the table came without
    // parameters.
    if (parameters == null) {
      parameters = Maps.newHashMap();
    }
    return parameters;
  }

  @Override
  public MetaData getMetaData() {
    getInnerTable();
    return metaData;
  }

  @Override
  public Cluster getCluster() {
    getInnerTable();
    return cluster;
  }

  @Override
  public List<StatisticCounter> getUserStats() {
    getInnerTable();
    return userStats;
  }

  @Override
  public Iterable<StatisticCounterValue> getStatisticCounterValues() {
    getInnerTable();
    return statisticCounterValues;
  }

  @Override
  public boolean isVirtualView() {
    // Goes through getCategory, so asking whether a table is a view also triggers the inner load.
    return getCategory() == Category.VIRTUAL_VIEW;
  }

  @Override
  public boolean isExternal() {
    return getCategory() == Category.EXTERNAL;
  }

  @Override
  public boolean isExstorePhysical() {
    return getCategory() == Category.EXSTORE;
  }

  @Override
  public String getViewText() {
    getInnerTable();
    return viewText;
  }

  @Override
  public String getViewExpandedText() {
    getInnerTable();
    return viewExpandedText;
  }

  @Override
  public int getRetention() {
    return retention;
  }

  @Override
  public long getSize() {
    // Reads the byte count from the table's statistics; a missing MetaData and a missing byte
    // number both give -1.
    Long bytes = getMetaData() == null ? null : getMetaData().getByteNumber();
    return bytes == null ? -1L : bytes;
  }

  @Override
  public long countSize() {
    // -1 when the table.statsize load leaves statSize null; otherwise the loaded value.
    Long size = loadCountSize();
    return size == null ? -1L : size;
  }

  @Load(field = "statSize", type = "table.statsize")
  protected Long loadCountSize() {
    return statSize;
  }

  @Override
  @Load(field = "shard", type = "shard")
  public Shard getShard() {
    return shard;
  }

  @Override
  @Load(field = "location", type = "table.location")
  public String getLocation4Read() {
    return location;
  }

  @Override
  public void checkDataVersion() {
    // Only an explicit FALSE fails; TRUE and a null left after loading both pass. The message
    // names the table as project.name, for example "demo.users".
    if (Boolean.FALSE.equals(getIsValidData())) {
      throw new MetaException("Data Version is invalid: " + project + "." + name);
    }
  }

  @Load(field = "isValidData", type = "table.data")
  protected Boolean getIsValidData() {
    return isValidData;
  }

  @Load(field = "isLoaded", type = "table.inner")
  public Boolean getInnerTable() {
    return isLoaded;
  }

  @Override
  public Partition getPartition(PartitionSpec partitionSpec) {
    // Converting to the string form makes both overloads look up the same map and share one
    // partition loader.
    return getPartition(PartitionUtils.getPartSpecStr(partitionSpec));
  }

  @Load(field = "partitions", type = "partition")
  public Partition getPartition(String partSpecStr) {
    // An unknown spec gives null, which hands the lookup to the partition loader.
    return partitions.get(partSpecStr);
  }

  /**
   * All partitions; the first call lists them through the loader.
   */
  @Override
  @Load(field = "partitions", type = "partition")
  public Iterable<Partition> getPartitions() {
    // The flag is set just before the first null return, so a second call answers from the map the
    // loader has filled; the full load mode answers at once. Each answer is a new list, so callers
    // cannot change the map through it.
    if (partitionsLoaded || "full".equals(loadMode)) {
      return Lists.newArrayList(partitions.values());
    }
    partitionsLoaded = true;
    return null;
  }

  /**
   * The named partitions; they are loaded together unless all are known.
   */
  @Override
  @Load(field = "partitions", type = "partition")
  public Iterable<Partition> getPartitionsByNames(Iterable<String> partitionSpecList) {
    // The result keeps the requested order and repeats a name asked for twice; an empty request
    // returns an empty list without any load.
    List<Partition> parts = Lists.newArrayList();
    for (String spec : partitionSpecList) {
      PartitionModel p = partitions.get(spec);
      // In full mode a spec not in the map does not exist and is skipped: asking for [X, Y] when
      // only Y is held returns [Y]. Otherwise a single missing spec returns null, so the whole
      // request goes to the loader, not just the missing names.
      if (p == null) {
        if ("full".equals(loadMode)) {
          continue;
        }
        return null;
      }
      parts.add(p);
    }
    return parts;
  }

  @Override
  @Load(field = "partitions", type = "partition")
  public Iterable<Partition> getPartitionsByRange(String min, String max) {
    // Uses Table's default range filter only once all partitions are known; this method never sets
    // partitionsLoaded itself.
    if (partitionsLoaded || "full".equals(loadMode)) {
      return Table.super.getPartitionsByRange(min, max);
    }
    return null;
  }

  @Override
  public Iterable<Partition> getPartitions4ReadByNames(Iterable<String> partitions) {
    // The partition.check load for the names runs before they are looked up by name.
    checkPartitions(partitions);
    return getPartitionsByNames(partitions);
  }

  /**
   * Checks the data version of the named partitions that are not checked yet.
   */
  @Load(field = "partitions", type = "partition.check")
  protected Iterable<Partition> checkPartitions(Iterable<String> partitionSpecs) {
    // The body always returns null, so every call goes to the partition.check loader and nothing
    // is answered from the map.
    return null;
  }

  @Override
  @Update(type = "table.userstat.value")
  public Boolean updateUserStatValue(String statName, String value) {
    // The body changes no field and returns null; any effect comes from the @Update of type
    // table.userstat.value.
    return null;
  }

  @Override
  public void reset() {
    // The inner fields themselves stay, but with isLoaded null the next getter loads again and
    // update overwrites them. A fresh partition map replaces the old one; project, name, retention
    // and loadMode are kept.
    isLoaded = null;
    partitions = Maps.newLinkedHashMap();
    partitionsLoaded = false;
    shard = null;
    location = null;
    isValidData = null;
    statSize = null;
  }

  @Override
  public void update(TableModel table) {
    // Only the first update after creation or reset takes effect, since isLoaded is TRUE
    // afterwards. Project, name, partitions, shard, location, loadMode and retention are not taken
    // from the other table, and the values taken are shared by reference.
    if (this.isLoaded == null) {
      this.tableId = table.tableId;
      this.owner = table.owner;
      this.comment = table.comment;
      this.category = table.category;
      this.schema = table.schema;
      this.storageDescriptor = table.storageDescriptor;
      this.parameters = table.parameters;
      this.creationTime = table.creationTime;
      this.lastModifiedTime = table.lastModifiedTime;
      this.viewText = table.viewText;
      this.viewExpandedText = table.viewExpandedText;
      this.cluster = table.cluster;
      this.userStats = table.userStats;
      this.statisticCounterValues = table.statisticCounterValues;
      this.metaData = table.metaData;
      this.isLoaded = Boolean.TRUE;
    }
  }

  @Override
  public boolean isLoaded() {
    return this.isLoaded != null;
  }

  @Override
  public TableModel copy() {
    // Cluster, metadata and partitions are copied through their own copy(); the other values are
    // shared with this table. The casts require cluster to be a ClusterModel and metaData a
    // MetaDataModel when they are non-null. isValidData and statSize are not carried, so the copy
    // starts with them unset.
    TableModel n = new TableModel();
    n.project = project;
    n.name = name;
    n.tableId = tableId;
    n.owner = owner;
    n.comment = comment;
    n.category = category;
    n.schema = schema;
    n.storageDescriptor = storageDescriptor;
    n.parameters = parameters;
    n.creationTime = creationTime;
    n.lastModifiedTime = lastModifiedTime;
    n.viewText = viewText;
    n.viewExpandedText = viewExpandedText;
    n.cluster = SerDeUtil.cloneValue(ClusterModel.class.cast(cluster));
    n.userStats = userStats;
    n.statisticCounterValues = statisticCounterValues;
    n.metaData = SerDeUtil.cloneValue(MetaDataModel.class.cast(metaData));
    n.retention = retention;
    n.loadMode = loadMode;
    n.partitions = SerDeUtil.cloneValues(partitions);
    n.shard = shard;
    n.location = location;
    n.isLoaded = isLoaded;
    return n;
  }
}
