/*
 * Represents one table partition whose metadata is fetched lazily from a meta client. A partition
 * starts either half-filled or fully loaded. The builder and the string or spec factories give it
 * only a project, a table and a partition spec. A Hive metastore partition gives it everything.
 * While isLoaded is false, getters that need metadata call load(), which asks the
 * MetaManagerContext's client for the same partition; update() then copies that partition's fields
 * in and sets isLoaded. The partition spec is kept both as a string and as a parsed PartitionSpec,
 * and each is derived lazily from the other when only one was set.
 */
package com.aliyun.odps.meta.model;

import com.aliyun.odps.compiler.meta.Cluster;
import com.aliyun.odps.meta.exception.ConcurrentModificationException;
import com.aliyun.odps.meta.exception.MetaException;
import com.aliyun.odps.meta.util.PartitionUtils;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class Partition implements com.aliyun.odps.compiler.meta.Partition {

  /**
   * Raw timestamps are read only when the matching Date fields below are still null; -1 stands for
   * unknown.
   */
  private long createTime = -1;
  private long lastModifyTime = -1;
  private ClusterDesc cluster = null;

  /**
   * These fields are transient, so a deserialized partition reads as not loaded and has no
   * context. Until a context is set, its getters return only the serialized fields.
   */
  private transient Date creationTime;
  private transient Date lastModifiedTime;
  private transient boolean isLoaded = false;
  transient PartitionSpec spec;
  transient MetaManagerContext metaManagerContext;
  transient String projectName;
  transient String tableName;
  transient String location4Read;
  transient org.apache.hadoop.hive.metastore.api.Partition innerPartition;

  String partSpecStr;
  MetaData metaData;
  StorageDescriptor storageDescriptor;

  /**
   * Loads first if needed, then caches the Date; when loading supplied no creation date, it falls
   * back to createTime, which defaults to -1.
   */
  public Date getCreationTime() {
    if (!isLoaded) {
      this.load();
    }
    if (this.creationTime == null) {
      this.creationTime = new Date(this.createTime);
    }
    return this.creationTime;
  }

  public Date getLastModifiedTime() {
    if (!isLoaded) {
      this.load();
    }
    if (this.lastModifiedTime == null) {
      this.lastModifiedTime = new Date(this.lastModifyTime);
    }
    return this.lastModifiedTime;
  }

  public String getProjectName() {
    return projectName;
  }

  public String getTableName() {
    return tableName;
  }

  public PartitionSpec getSpec() {
    // The spec is parsed once from partSpecStr and cached in a field that getPartitionSpec shares.
    if (spec == null) {
      spec = PartitionSpec.create(partSpecStr);
    }
    return spec;
  }

  public org.apache.hadoop.hive.metastore.api.Partition getInnerPartition() {
    if (!isLoaded) {
      this.load();
    }
    return innerPartition;
  }

  /**
   * Partitions built here have no MetaManagerContext, so they never load by themselves. Every
   * setter writes into one Partition instance, and build() returns that same instance, so setters
   * called after build() still change it.
   */
  public static class Builder {

    private Partition pt = new Partition();

    public Builder setPartSpecStr(String partSpecStr) {
      pt.partSpecStr = partSpecStr;
      return this;
    }

    public Builder setMetaData(MetaData metaData) {
      pt.metaData = metaData;
      return this;
    }

    public Builder setParameters(Map<String, String> parameters) {
      pt.parameters = parameters;
      return this;
    }

    public Builder setProjectName(String projectName) {
      pt.projectName = projectName;
      return this;
    }

    public Builder setTableName(String tableName) {
      pt.tableName = tableName;
      return this;
    }

    public Builder setStorageDescriptor(StorageDescriptor storageDescriptor) {
      pt.storageDescriptor = storageDescriptor;
      return this;
    }

    public Builder setSpec(PartitionSpec partitionSpec) {
      pt.spec = partitionSpec;
      return this;
    }

    public Builder setCluster(ClusterDesc cluster) {
      pt.cluster = cluster;
      return this;
    }

    public Partition build() {
      return this.pt;
    }

    /**
     * Copies the other partition's field references, not deep copies, and marks the result loaded
     * so its getters never fetch. The parsed spec, the context and the inner Hive partition are
     * not copied.
     */
    public Builder clone(Partition part) {

      pt.projectName = part.projectName;
      pt.tableName = part.tableName;
      pt.cluster = part.cluster;
      pt.creationTime = part.creationTime;
      pt.lastModifiedTime = part.lastModifiedTime;
      pt.isLoaded = true;

      pt.partSpecStr = part.partSpecStr;
      pt.metaData = part.metaData;
      pt.storageDescriptor = part.storageDescriptor;
      pt.parameters = part.parameters;

      return this;
    }
  }

  public static Builder builder() {
    return new Partition.Builder();
  }

  Map<String, String> parameters = null;

  @Override
  public Map<String, String> getParameters() {
    if (!isLoaded) {
      this.load();
    }
    return parameters;
  }

  public long getSize() {
    if (!isLoaded) {
      this.load();
    }
    // Returns the byte count from the metadata, or -1 when the metadata has no count.
    Long bytes = getMetaData().getByteNumber();
    return bytes == null ? -1 : bytes;
  }

  public long countSize() {
    throw new UnsupportedOperationException();
  }

  @Override
  public com.aliyun.odps.PartitionSpec getPartitionSpec() {
    if (spec == null) {
      spec = PartitionSpec.create(partSpecStr);
    }
    return spec;
  }

  @Override
  public StorageDescriptor getStorageDescriptor() {
    if (!isLoaded) {
      this.load();
    }
    return storageDescriptor;
  }

  /**
   * Builds a fully loaded partition from a Hive metastore partition. part.getParameters() must be
   * non-null, because the last-modified lookup below reads from it.
   */
  static Partition create(MetaManagerContext ctx, org.apache.hadoop.hive.metastore.api.Partition part)
          throws MetaException {
    Partition partition = new Partition(ctx);

    partition.innerPartition = part;

    partition.projectName = part.getDbName();
    partition.tableName = part.getTableName();
    // The metastore partition name is escaped; its unescaped form becomes the spec string used for
    // later lookups and for the metadata.
    partition.partSpecStr = PartitionUtils.unescapePartName(part.getPartitionName());
    partition.metaData = MetaData.create(
            part.getDbName(), part.getTableName(), PartitionSpec.create(partition.partSpecStr), part.getParameters());
    partition.storageDescriptor = StorageDescriptor.create(part.sd);
    partition.cluster = ClusterDesc
            .create(partition.projectName, partition.tableName, partition.partSpecStr, partition.storageDescriptor);

    partition.parameters = part.getParameters();
    // Creation time arrives in seconds and is scaled to milliseconds, e.g. 1500 becomes
    // Date(1500000). last_modified_time is parsed as milliseconds as given. When it is absent or
    // empty the Date stays null, so getLastModifiedTime falls back to lastModifyTime.
    partition.creationTime = new Date(part.getCreateTime() * 1000L);
    String lastModifyTime = part.getParameters().get("last_modified_time");
    if (!StringUtils.isEmpty(lastModifyTime)) {
      partition.lastModifiedTime = new Date(Long.parseLong(lastModifyTime));
    }
    partition.isLoaded = true;
    return partition;
  }

  @Override
  public String getPartSpecStr() {
    // Rebuilds the string from the parsed spec when only the spec was set, so at least one of the
    // two must be present.
    if (partSpecStr == null) {
      assert (spec != null);
      partSpecStr = PartitionUtils.getPartSpecStr(spec);
    }
    return partSpecStr;
  }

  Partition(MetaManagerContext ctx) {
    metaManagerContext = ctx;
  }

  Partition() {

  }

  @Override
  public MetaData getMetaData() throws MetaException {
    if (!isLoaded) {
      this.load();
    }
    return this.metaData;
  }

  public void checkDataVersion() throws MetaException {
    // Goes through the context's meta client, so it needs a non-null context.
    metaManagerContext.metaClient.checkDataVersion(this);
  }

  @Override
  public String getLocation4Read() {
    // The result is cached once it is non-null. The inner Hive partition's location wins.
    // Otherwise the storage descriptor's location is used, but only in offline mode. If neither
    // applies, the value stays null and the next call repeats both the lookup and the version
    // check.
    if (location4Read == null) {
      // check whether metadata version is same between O & F
      org.apache.hadoop.hive.metastore.api.Partition partition4Read = getInnerPartition();
      checkDataVersion();
      if (partition4Read != null && partition4Read.getSd() != null) {
        location4Read = partition4Read.getSd().getLocation();
      } else if (metaManagerContext.isOffLine()) {
        location4Read = getStorageDescriptor() == null ? null : getStorageDescriptor().getLocation();
      }
    }
    return location4Read;
  }

  public void setLocation4Read(String location) {
    this.location4Read = location;
  }

  /**
   * True once a read location has been resolved or set explicitly.
   */
  public boolean hasChecked() {
    return location4Read != null;
  }

  @Override
  public String toString() {
    return "Partition{" +
        "spec=" + spec +
        ", partSpecStr='" + partSpecStr + '\'' +
        ", storageDescriptor=" + storageDescriptor +
        ", metaData=" + metaData +
        ", projectName='" + projectName + '\'' +
        ", tableName='" + tableName + '\'' +
        '}';
  }

  /**
   * Creates an unloaded partition holding only names and the spec; with no context, its getters
   * return these fields without fetching.
   */
  public static Partition create(String projectName, String tableName, String partSpecStr) {
    Partition pt = new Partition();
    pt.projectName = projectName;
    pt.tableName = tableName;
    pt.partSpecStr = partSpecStr;
    pt.spec = PartitionSpec.create(partSpecStr);
    return pt;
  }

  public static Partition create(String projectName, String tableName,
                                 com.aliyun.odps.PartitionSpec partitionSpec) {
    Partition pt = new Partition();
    pt.projectName = projectName;
    pt.tableName = tableName;
    pt.spec = PartitionSpec.create(partitionSpec);
    pt.partSpecStr = PartitionUtils.getPartSpecStr(partitionSpec);
    return pt;
  }

  /**
   * Pushes the context down to metaData and cluster, so their own lookups use the same context as
   * this partition.
   */
  void updateMetaManagerContext(MetaManagerContext metaManagerContext) {
    this.metaManagerContext = metaManagerContext;
    if (metaData != null) {
      metaData.updateMetaManagerContext(metaManagerContext);
    }
    if (cluster != null) {
      cluster.updateMetaManagerContext(metaManagerContext);
    }
  }

  /**
   * Copies loaded fields from a freshly fetched partition; it does nothing when this partition is
   * already loaded or pt is null. Names and the spec string are kept from this instance. A missing
   * metaData is replaced with one holding empty parameters, so getMetaData does not return null
   * after an update. The context is pushed again so the copied metaData and cluster use this
   * partition's context.
   */
  public void update(Partition pt) {
    if (isLoaded || pt == null) {
      return;
    }
    this.storageDescriptor = pt.storageDescriptor;
    this.creationTime = pt.creationTime;
    this.lastModifiedTime = pt.lastModifiedTime;

    this.innerPartition = pt.innerPartition;
    this.parameters = pt.parameters;
    this.metaData = pt.metaData;

    if (this.metaData == null) {
      this.metaData = MetaData
              .create(this.projectName, this.tableName, PartitionSpec.create(partSpecStr), Maps
                      .<String, String>newHashMap());
    }

    this.cluster = pt.cluster;
    updateMetaManagerContext(metaManagerContext);
    isLoaded = true;
  }

  /**
   * Fetches this partition again by project, table and spec string. With no context it does
   * nothing and leaves isLoaded false, so every getter retries. A null result from the client is
   * reported as a ConcurrentModificationException.
   */
  private void load() {
    if (this.metaManagerContext != null) {
      Partition pt = metaManagerContext.getMetaClient().getPartition(projectName, tableName,
                                                                     partSpecStr);
      if (pt == null) {
        throw new ConcurrentModificationException(
                "Partition " + this.projectName + "." + this.tableName + "(" + partSpecStr + ") does NOT exist. There is a concurrent modification.");
      }
      this.update(pt);
    }
  }

  @Override
  public Cluster getCluster() {
    if (!isLoaded) {
      this.load();
    }
    // When no cluster was set, it is derived from the storage descriptor. With no descriptor it
    // becomes NONE_CLUSTER only when there is no context or the context is offline; otherwise it
    // stays null.
    if (cluster == null) {
      if (storageDescriptor != null) {
        cluster = ClusterDesc.create(projectName, tableName, partSpecStr, storageDescriptor);
        cluster.updateMetaManagerContext(metaManagerContext);
      } else if (metaManagerContext == null || metaManagerContext.isOffLine()) {
        cluster = ClusterDesc.NONE_CLUSTER;
      }
    }
    return cluster;
  }

  /**
   * Makes the next metadata getter fetch and copy fresh fields through load() and update().
   */
  public void reset() {
    this.isLoaded = false;
  }

  @Override
  public boolean isLoaded() {
    return isLoaded;
  }
}
