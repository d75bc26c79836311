/*
 * Holds one table's metadata, built from a Hive metastore table or through the Builder, and
 * fetches partitions, shard, cluster, metadata and read location on demand through the shared
 * MetaManagerContext. Partitions live in an insertion-ordered map keyed by partition spec string.
 * updatePartitions merges each fetch into that map. loadMode records what has already been
 * fetched: null for nothing, "min/max" after one range load, or "full" after a full load. Range
 * and by-name lookups fall back to a full load when the map can't answer them. The context and the
 * wrapped Hive table are transient, and updateMetaManagerContext pushes a new context down into
 * the metadata, cluster and partitions.
 */
package com.aliyun.odps.meta.model;

import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.compiler.meta.Cluster;
import com.aliyun.odps.compiler.meta.StatisticCounter;
import com.aliyun.odps.meta.exception.ConcurrentModificationException;
import com.aliyun.odps.meta.exception.MetaException;
import com.aliyun.odps.meta.util.PartitionUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Table implements com.aliyun.odps.compiler.meta.Table {

  static final transient Logger LOG = LoggerFactory.getLogger(Table.class);

  /**
   * Supplies the meta client and configuration for every on-demand fetch; tables made by the
   * Builder leave it null until updateMetaManagerContext sets it.
   */
  transient MetaManagerContext metaManagerContext;

  transient org.apache.hadoop.hive.metastore.api.Table innerTable;

  public org.apache.hadoop.hive.metastore.api.Table getInnerTable() {
    return innerTable;
  }

  String projectName;

  String tableName;

  String tableId;

  String owner;

  TableSchema tableSchema;

  /**
   * Keyed by the partition spec string; values may be null, so every loop over it skips null
   * entries.
   */
  Map<String, Partition> partitions = Maps.newLinkedHashMap();

  MetaData metaData;

  Category category = Category.OFFLINE;

  /**
   * Left null until getParameters first creates an empty map.
   */
  Map<String, String> parameters = null;

  Shard shard;

  String viewText;

  StorageDescriptor storageDescriptor;

  /**
   * Caches the result of getLocation4Read; it is refetched on later calls while it is still null.
   */
  String location4Read;

  String viewExpandedText;

  @Override
  public StorageDescriptor getStorageDescriptor() {
    return storageDescriptor;
  }

  public long getSize() {
    return getMetaData().getByteNumber();
  }

  public long countSize() {
    throw new UnsupportedOperationException();
  }

  public int getRetention() {
    throw new UnsupportedOperationException();
  }

  public String getViewText() {
    return viewText;
  }

  public String getViewExpandedText() {return viewExpandedText;}

  List<UserStat> statisticCounters;

  @Override
  public String getName() {
    return tableName;
  }

  @Override
  public String getProject() {
    return projectName;
  }

  public String getOwner() {
    return owner;
  }

  /**
   * Milliseconds since the epoch; -1 means unset, which getCreationTime and getLastModifiedTime
   * turn into a Date one millisecond before the epoch.
   */
  private long createTime = -1;

  private long lastModifyTime = -1;

  private transient Date creationTime;

  private transient Date lastModifiedTime;

  /**
   * Null before any load, "min/max" after a range load, or FULL after getPartitions.
   */
  private transient String loadMode;

  /**
   * The Date is built once and cached, so later changes to createTime are not reflected.
   */
  public Date getCreationTime() {
    if (creationTime == null) {
      creationTime = new Date(createTime);
    }
    return creationTime;
  }

  public Date getLastModifiedTime() {
    if (lastModifiedTime == null) {
      lastModifiedTime = new Date(lastModifyTime);
    }
    return lastModifiedTime;
  }

  @Override
  public Map<String, String> getParameters() {
    // Creating the map on first access lets callers, including create, put entries without a null
    // check.
    if (this.parameters == null) {
      this.parameters = Maps.newHashMap();
    }

    return parameters;
  }

  /**
   * 是否为external table
   */
  public boolean isExternal() {
    return getCategory() == Category.EXTERNAL;
  }

  /**
   * 是否为exstore table
   */
  public boolean isExstorePhysical() {
    return getCategory() == Category.EXSTORE;
  }

  /**
   * Parses the "de_stat_def" parameter once when it is non-empty, then returns a new list on each
   * call; returns null when no definition is present.
   */
  public List<StatisticCounter> getUserStats() {
    if (statisticCounters == null) {
      String statDefStr = getParameters().get("de_stat_def");
      if (statDefStr != null && !statDefStr.isEmpty()) {
        statisticCounters = UserStat.create(statDefStr);
      }
    }
    if (statisticCounters != null) {
      return statisticCounters.stream().collect(Collectors.toList());
    }
    return null;
  }

  static final private String FULL = "full";
  /**
   * Setting FULL makes getPartitions and getPartitionsByRange serve from the map without asking
   * the meta client.
   */
  void setHasLoadedAllPartitions(boolean hasLoadedAllPartitions) {
    loadMode = FULL;
  }

  void updateMetaManagerContext(MetaManagerContext metaManagerContext) {
    this.metaManagerContext = metaManagerContext;
    if (metaData != null) {
      metaData.updateMetaManagerContext(metaManagerContext);
    }
    if (cluster != null) {
      cluster.updateMetaManagerContext(metaManagerContext);
    }
    for (String k : partitions.keySet()) {
      Partition pt = partitions.get(k);
      if(pt != null) {
        pt.updateMetaManagerContext(metaManagerContext);
      }
    }
  }

  /**
   * Fills only the project, name and schema from the service table; category stays OFFLINE and no
   * partitions, storage descriptor or metadata are set.
   */
  static Table create(MetaManagerContext ctx, com.aliyun.odps.Table otbl) throws MetaException {
    Table tbl = new Table(ctx);
    tbl.projectName = otbl.getProject();
    tbl.tableName = otbl.getName();
    tbl.tableSchema = TableSchema.create(otbl.getSchema());
    return tbl;
  }

  ClusterDesc cluster;

  static Table create(MetaManagerContext ctx, org.apache.hadoop.hive.metastore.api.Table ttbl)
      throws MetaException {
    LOG.debug("ttbl: " + ttbl);
    Table tbl = new Table(ctx);
    tbl.innerTable = ttbl;
    tbl.projectName = ttbl.getDbName();
    tbl.tableName = ttbl.getTableName();
    tbl.tableId = ttbl.getTableId();
    tbl.owner = ttbl.getOwner();

    TableSchema ts = new TableSchema();
    List<Column> cols = Lists.newArrayList();
    for (FieldSchema fs : ttbl.getSd().getCols()) {
      cols.add(Column.create(fs));
    }
    ts.columns = cols;

    // Partition columns are set only when keys exist; otherwise the schema keeps its own default,
    // which isPartitioned treats as unpartitioned when null or empty.
    if (ttbl.getPartitionKeys() != null && ttbl.getPartitionKeys().size() > 0) {
      List<Column> ptCols = Lists.newArrayList();
      for (FieldSchema pt : ttbl.getPartitionKeys()) {
        ptCols.add(Column.create(pt));
      }
      ts.partitionColumns = ptCols;
    }
    tbl.tableSchema = ts;

    // Goes through getParameters so the parameter map is created before the first put.
    for (String k : ttbl.getParameters().keySet()) {
      tbl.getParameters().put(k, ttbl.getParameters().get(k));
    }

    // The checks run in order and the first match wins: a table marked EXSTORE_TABLE_PHYSICAL that
    // also has view text becomes EXSTORE, not VIRTUAL_VIEW.
    if ("EXSTORE_TABLE_PHYSICAL".equals(ttbl.getParameters().get("tableInternalType"))) {
      tbl.category = Category.EXSTORE;
    }
    else if (ttbl.getViewOriginalText() != null && !ttbl.getViewOriginalText().isEmpty()) {
      tbl.viewText = ttbl.getViewOriginalText();
      tbl.viewExpandedText = ttbl.getViewExpandedText();
      tbl.category = Category.VIRTUAL_VIEW;
    }
    else if (ttbl.shard != null && ttbl.shard.ids != null && ttbl.shard.ids.size() > 0) {
      tbl.category = Category.SHARD;
    }
    else if (ttbl.parameters.get("hublifecycle") != null
                  && !"-1".equals(ttbl.parameters.get("hublifecycle"))) {
      tbl.category = Category.HUB;
    }
    else if ("EXTERNAL_TABLE".equals(ttbl.tableType)) {
      tbl.category = Category.EXTERNAL;
    }
    else {
      tbl.category = Category.OFFLINE;
    }

    tbl.metaData = MetaData.create(ttbl.getDbName(), ttbl.getTableName(), null, ttbl.getParameters());
    tbl.storageDescriptor = StorageDescriptor.create(ttbl.sd);
    tbl.cluster = ClusterDesc.create(tbl.projectName, tbl.tableName, null, tbl.storageDescriptor);

    // The int create time is in seconds and is converted to milliseconds for Date.
    tbl.createTime = ttbl.getCreateTime() * 1000L;
    // Unlike createTime, this value is stored without scaling; a non-numeric value makes
    // Long.parseLong throw NumberFormatException.
    String lastModifyTime = ttbl.getParameters().get("last_modified_time");
    if (!StringUtils.isEmpty(lastModifyTime)) {
      tbl.lastModifyTime = Long.parseLong(lastModifyTime);
    }
    LOG.debug("tbl: " + tbl);
    return tbl;
  }

  /**
   * Returns the cached shard without fetching, so it is null until getShard or the Builder sets
   * one.
   */
  public Shard getShardInternal() {
    return shard;
  }

  @Override
  public Shard getShard() throws MetaException {
    if (shard == null) {
      shard = metaManagerContext.getMetaClient().getShard(this.projectName, this.tableName);
      if (shard != null) {
        Map<String, String> paras = getParameters();
        if (paras.containsKey("hublifecycle")) {
          shard.hubLifecycle = Long.valueOf(paras.get("hublifecycle"));
        }
      } else {
        LOG.warn("Table (" + projectName + "." + tableName + ") has NO shard");
      }
    }
    return shard;
  }

  @Deprecated
  public boolean isVirtualView() {
    return category == Category.VIRTUAL_VIEW;
  }

  Table(MetaManagerContext ctx) {
    this.metaManagerContext = ctx;
  }

  public Table() {
  }

  public String getProjectName() {
    return projectName;
  }

  public String getTableName() {
    return tableName;
  }

  public Category getCategory() {
    return category;
  }

  public String getComment() {
    return getParameters().get("comment");
  }

  public String getTableId() {
    return tableId;
  }

  @Override
  public TableSchema getSchema() {
    return tableSchema;
  }

  @Override
  public com.aliyun.odps.compiler.meta.Partition getPartition(PartitionSpec partitionSpec) throws MetaException {
    String partSpecStr = PartitionUtils.getPartSpecStr(partitionSpec);
    getPartitionsByRange(partSpecStr, partSpecStr + "~");
    return partitions.get(partSpecStr);
  }

  /**
   * A spec seen for the first time is inserted, while a known one is updated in place, so
   * Partition objects already handed out stay current; each fetched object also receives this
   * table's context.
   */
  private void updatePartitions(Iterable<Partition> pts) {
    for (Partition pt : pts) {
      String partSpecStr = pt.getPartSpecStr();
      Partition orgPt = partitions.get(partSpecStr);
      if (orgPt == null) {
        partitions.put(partSpecStr, pt);
      } else {
        orgPt.update(pt);
      }
      pt.updateMetaManagerContext(this.metaManagerContext);
    }
  }

  @Override
  public Iterable<com.aliyun.odps.compiler.meta.Partition> getPartitionsByNames(Iterable<String> partitionSpecList) throws MetaException {
    List<String> newPartitionSpecs = new ArrayList<>();
    List<com.aliyun.odps.compiler.meta.Partition> ret = Lists.newArrayList();

    boolean needLoad = false;
    for(String spec : partitionSpecList) {
      Partition p = this.partitions.get(spec);
      if (p == null) {
        needLoad = true;
        newPartitionSpecs.add(spec);
      } else {
        if (!p.isLoaded()) {
          newPartitionSpecs.add(spec);
        } else {
          ret.add(p);
        }
      }
    }

    if (newPartitionSpecs.isEmpty()) {
      return ret;
    }

    if (needLoad) {
      this.getPartitions();
    }
    List<Partition> pts = metaManagerContext.getMetaClient().getPartitionsByNames(this.projectName, this.tableName, newPartitionSpecs);
    this.updatePartitions(pts);
    // The result is rebuilt from the map in input order, because fetched objects may have been
    // merged into existing entries; specs still unknown are left out.
    ret.clear();
    for (String spec : partitionSpecList) {
      Partition p = this.partitions.get(spec);
      if (p != null) {
        ret.add(p);
      }
    }
    return ret;
  }

  /**
   * Looks only at the cached map and never fetches.
   */
  public com.aliyun.odps.compiler.meta.Partition getPartitionInternal(PartitionSpec partitionSpec) throws MetaException {
    String partSpecStr = PartitionUtils.getPartSpecStr(partitionSpec);
    return partitions.get(partSpecStr);
  }

  private String getModeByPredicate(String min, String max) {
    return min + "/" + max;
  }

  /**
   * The first call loads the given range and records "min/max" as loadMode. A later call with a
   * different range triggers a full load, while the same range or a prior full load uses the
   * cache. Any MetaException, including the one thrown when the bypredicate setting is "false",
   * falls back to getPartitions. The returned list holds every cached partition, not only those in
   * the range.
   */
  public Iterable<com.aliyun.odps.compiler.meta.Partition> getPartitionsByRange(String min, String max) {
    String mode = getModeByPredicate(min, max);
    if (loadMode == null) {
      try {

        if (this.metaManagerContext != null && "false".equalsIgnoreCase(String.valueOf(this.metaManagerContext.getMetaConf().get("odps.meta.partition.load.bypredicate.enable")))) {
          LOG.warn(String.format("Disable the partition of %s.%s loaded by the predicate.", String.valueOf(this.projectName), String.valueOf(this.tableName)));
          throw new MetaException("Disable the partition loaded by the predicate.");
        }

        List<Partition> pts = metaManagerContext.getMetaClient()
                                  .getPartitionsByRange(this.projectName, this.tableName, min, max, 90, true);
        this.updatePartitions(pts);
        loadMode = mode;
      } catch (MetaException e) {
        return getPartitions();
      }
    } else if (!loadMode.equals(FULL) && !loadMode.equals(mode)) {
      this.getPartitions();
    }
    List<com.aliyun.odps.compiler.meta.Partition> parts = Lists.newArrayList();
    for (Partition pt : this.partitions.values()) {
      if (pt != null) {
        parts.add(pt);
      }
    }
    return parts;
  }

  @Override
  public synchronized Iterable<com.aliyun.odps.compiler.meta.Partition> getPartitions() {
    if (!FULL.equals(loadMode)) {
      List<Partition> pts = metaManagerContext.getMetaClient().getPartitions(this.projectName, this.tableName);
      this.updatePartitions(pts);
      loadMode = FULL;
    }

    List<com.aliyun.odps.compiler.meta.Partition> parts = Lists.newArrayList();
    for (Partition pt : partitions.values()) {
      if (pt != null) {
        parts.add(pt);
      }
    }
    return parts;
  }


  /**
   * Ensures the named partitions are loaded, then sends the non-exstore ones not yet checked to
   * checkPartitionsVersion in one batch. Next it sets each non-exstore partition's read location
   * from its inner Hive partition, or null when that partition or its descriptor is missing. The
   * result keeps input order and skips unknown specs.
   */
  public Iterable<com.aliyun.odps.compiler.meta.Partition> getPartitions4ReadByNames(Iterable<String> partitionSpecList) {
    this.getPartitionsByNames(partitionSpecList);
    List<org.apache.hadoop.hive.metastore.api.Partition> checkedPartition = new ArrayList<>();
    for(String spec : partitionSpecList) {
      Partition p = this.partitions.get(spec);
      if (p != null && !PartitionUtils.isExstore(p) && !p.hasChecked()) {
        checkedPartition.add(p.getInnerPartition());
      }
    }
    this.metaManagerContext.getMetaClient().checkPartitionsVersion(checkedPartition);
    for(String spec : partitionSpecList) {
      Partition p = this.partitions.get(spec);
      if (p != null && !PartitionUtils.isExstore(p)) {
        org.apache.hadoop.hive.metastore.api.Partition partition4Read = p.getInnerPartition();
        String location4Read;
        if(partition4Read == null || partition4Read.getSd() == null) {
          location4Read = null;
        } else {
          location4Read = partition4Read.getSd().getLocation();
        }
        p.setLocation4Read(location4Read);
      }
    }
    List<com.aliyun.odps.compiler.meta.Partition> parts = Lists.newArrayList();
    for(String spec : partitionSpecList) {
      Partition p = this.partitions.get(spec);
      if (p != null) {
        parts.add(p);
      }
    }
    return parts;
  }


  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {

    /**
     * Each setter writes into this one instance, and build returns that same object, so setter
     * calls made after build still change the built table.
     */
    private Table table = new Table();

    public Builder setMetaData(MetaData tmd) {
      table.metaData = tmd;
      return this;
    }

    public Builder setOwner(String owner) {
      table.owner = owner;
      return this;
    }

    public Builder setParameters(Map<String, String> parameters) {
      table.parameters = parameters;
      return this;
    }

    public Builder setPartitions(Map<String, Partition> partitions) {
      // The given map is used as the partition cache itself, not copied.
      table.partitions = partitions;
      return this;
    }

    public Builder setProjectName(String projectName) {
      table.projectName = projectName;
      return this;
    }

    public Builder setShard(Shard shard) {
      table.shard = shard;
      return this;
    }

    public Builder setStorageDescriptor(StorageDescriptor sd) {
      table.storageDescriptor = sd;
      return this;
    }

    public Builder setTableName(String tableName) {
      table.tableName = tableName;
      return this;
    }

    public Builder setTableSchema(TableSchema ts) {
      table.tableSchema = ts;
      return this;
    }

    public Builder setCategory(Category category) {
      table.category = category;
      return this;
    }

    public Builder setViewExtendedText(String viewExpandedText) {
      table.viewExpandedText = viewExpandedText;
      return this;
    }

    public Builder setViewText(String viewText) {
      table.viewText = viewText;
      return this;
    }

    public Table build() {
      return table;
    }

    public Builder setCluster(Cluster cluster) {
      // The cast throws ClassCastException for any Cluster that is not a ClassDesc.
      table.cluster = (ClusterDesc) cluster;
      return this;
    }
  }

  @Override
  public com.aliyun.odps.compiler.meta.MetaData getMetaData() throws MetaException {
    // Builds the metadata from this table on first access and caches it.
    if (metaData == null) {
      metaData = MetaData.create(this);
    }
    return metaData;
  }

  public void checkDataVersion() throws MetaException {
    metaManagerContext.metaClient.checkDataVersion(this);
  }

  /**
   * Returns the cached location, or else asks the client for the read view of the table. If that
   * table or its descriptor is missing, it throws ConcurrentModificationException when online and
   * returns null when offline. It also returns null when there is no meta client.
   */
  public String getLocation4Read() {
    if(this.location4Read != null) {
      return this.location4Read;
    } else if(this.metaManagerContext.getMetaClient() != null) {
      Table table4Read = this.metaManagerContext.metaClient.getTable4Read(this.projectName, this.tableName);
      if (table4Read == null || table4Read.getStorageDescriptor() == null) {
        if (!this.metaManagerContext.isOffLine()) {
          throw new ConcurrentModificationException("Table " + this.projectName + "." + this.tableName
              + " does NOT exist. Maybe there is a concurrent modification.");
        }
      } else {
        this.location4Read = table4Read.getStorageDescriptor().getLocation();
      }
    }
    return this.location4Read;
  }

  @Override
  public String toString() {
    return "Table{" +
               "projectName='" + projectName + '\'' +
               ", tableName='" + tableName + '\'' +
               ", tableSchema=" + tableSchema +
               ", partitions=" + partitions +
               ", metaData=" + metaData +
               ", category=" + category +
               ", parameters=" + parameters +
               ", shard=" + shard +
               ", viewText='" + viewText + '\'' +
               ", storageDescriptor=" + storageDescriptor +
               '}';
  }

  public boolean isPartitioned() {
    return getSchema().getPartitionColumns() != null && !getSchema().getPartitionColumns().isEmpty();
  }

  @Override
  public Cluster getCluster() {
    // Builds the cluster on first access only when a storage descriptor exists, and gives it this
    // table's context; without a descriptor it returns null.
    if (cluster == null && storageDescriptor != null) {
      cluster = ClusterDesc.create(projectName, tableName, null, storageDescriptor);
      cluster.updateMetaManagerContext(metaManagerContext);
    }
    return cluster;
  }

  /**
   * Replaces only metaData and parameters with those of a table obtained again from the context;
   * it does nothing when there is no context.
   */
  public void reset() {
    if (metaManagerContext != null) {
      Table tbl = metaManagerContext.getTable(projectName, tableName, true);
      this.metaData = (MetaData) tbl.getMetaData();
      this.parameters = tbl.getParameters();
    }
  }

  /**
   * Returns false without a context; otherwise returns whatever the context reports.
   */
  public Boolean updateUserStatValue(String partName, String statValue) {
    if (metaManagerContext != null) {
      return metaManagerContext.updateUserStat(projectName, tableName, partName, statValue);
    }
    return false;
  }
}
