/* Stand-in for the service SDK's table handle; its metadata and rows live in the local warehouse. */
package com.aliyun.odps;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import com.aliyun.odps.data.ArrayRecord;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.data.RecordReader;

public class Table {

  private final Odps odps;
  private final String project;
  private final String name;
  private TableSchema schema;

  Table(Odps odps, String project, String name) {
    this.odps = odps;
    this.project = project;
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public String getProject() {
    return project;
  }

  public void reload() throws OdpsException {
    schema = Warehouse.readSchema(project, name);
  }

  public TableSchema getSchema() {
    if (schema == null) {
      try {
        reload();
      } catch (OdpsException e) {
        throw new ReloadException(e);
      }
    }
    return schema;
  }

  public String getComment() {
    try {
      return Warehouse.readComment(project, name);
    } catch (OdpsException e) {
      throw new ReloadException(e);
    }
  }

  public boolean isPartitioned() throws OdpsException {
    return !getSchema().getPartitionColumns().isEmpty();
  }

  /**
   * Always false here, unlike the SDK, which reports from the table's metadata whether the table
   * is a view.
   */
  public boolean isVirtualView() {
    return false;
  }

  public boolean isExternalTable() {
    return false;
  }

  public String getViewText() {
    return null;
  }

  /**
   * Gives the user running the JVM, unlike the SDK, which gives the table's owner from its
   * metadata.
   */
  public String getOwner() {
    return System.getProperty("user.name");
  }

  /**
   * Always -1 here, as if no lifecycle were set, whatever lifecycle the table was created with.
   */
  public long getLife() {
    return -1;
  }

  public long getHubLifecycle() {
    return -1;
  }

  /** Security labels; the local warehouse has none. */
  public String getTableLabel() {
    return "";
  }

  public String getMaxLabel() {
    return "";
  }

  public List<String> getTableExtendedLabels() {
    return new ArrayList<>();
  }

  public String getMaxExtendedLabel() {
    return "";
  }

  /**
   * Derived only from project and name, so a table dropped and created again under the same name
   * keeps the same ID, unlike the SDK, whose ID comes from the service.
   */
  public String getTableID() {
    return UUID.nameUUIDFromBytes((project + "." + name).getBytes(StandardCharsets.UTF_8))
        .toString().replace("-", "");
  }

  /** Storage handler, location and resources of an external table; local tables are not external. */
  public String getStorageHandler() {
    return null;
  }

  public String getLocation() {
    return null;
  }

  public String getResources() {
    return null;
  }

  public boolean isArchived() {
    return false;
  }

  /** The number of row files holding the table's data. */
  public long getFileNum() {
    try (java.util.stream.Stream<Path> s = java.nio.file.Files.walk(dir().resolve("data"))) {
      return s.filter(p -> p.toString().endsWith(".rows")).count();
    } catch (java.io.IOException e) {
      throw new ReloadException(e);
    }
  }

  private Path dir() {
    try {
      return Warehouse.tableDir(project, name);
    } catch (OdpsException e) {
      throw new ReloadException(e);
    }
  }

  /**
   * The last-modified time of the data folder, which moves as files are added to it, unlike the
   * SDK, which gives the table's creation time.
   */
  public Date getCreatedTime() {
    return new Date(Warehouse.modified(dir().resolve("data")));
  }

  public Date getLastMetaModifiedTime() {
    return new Date(Warehouse.modified(dir().resolve("schema")));
  }

  public Date getLastDataModifiedTime() {
    return new Date(Warehouse.modified(dir().resolve("data")));
  }

  public long getSize() {
    return Warehouse.size(dir().resolve("data"));
  }

  public long getPhysicalSize() {
    return getSize();
  }

  public boolean hasPartition(PartitionSpec spec) throws OdpsException {
    return Warehouse.partitionExists(project, name, spec);
  }

  public void createPartition(PartitionSpec spec) throws OdpsException {
    createPartition(spec, false);
  }

  public void createPartition(PartitionSpec spec, boolean ifNotExists) throws OdpsException {
    Warehouse.createPartition(project, name, spec, ifNotExists);
  }

  public void deletePartition(PartitionSpec spec) throws OdpsException {
    deletePartition(spec, false);
  }

  public void deletePartition(PartitionSpec spec, boolean ifExists) throws OdpsException {
    Warehouse.dropPartition(project, name, spec, ifExists);
  }

  public Partition getPartition(PartitionSpec spec) {
    return new Partition(this, spec);
  }

  public List<Partition> getPartitions() {
    List<Partition> list = new ArrayList<>();
    try {
      for (PartitionSpec spec : Warehouse.listPartitions(project, name)) {
        list.add(new Partition(this, spec));
      }
    } catch (OdpsException e) {
      throw new ReloadException(e);
    }
    return list;
  }

  public Iterator<Partition> getPartitionIterator() {
    return getPartitions().iterator();
  }

  public Iterator<Partition> getPartitionIterator(PartitionSpec prefix) {
    List<Partition> list = new ArrayList<>();
    for (Partition p : getPartitions()) {
      if (prefix == null || prefix.matches(p.getPartitionSpec())) {
        list.add(p);
      }
    }
    return list.iterator();
  }

  public void truncate() throws OdpsException {
    Warehouse.truncate(project, name, null);
  }

  /** Reads at most limit rows; a partitioned table's records also carry the partition values. */
  public RecordReader read(int limit) throws OdpsException {
    return read(null, null, limit);
  }

  /**
   * Reads at most limit rows of the given partition (null: all of them) with the given columns
   * (null: all data columns, plus the partition columns when no partition is given).
   */
  public RecordReader read(PartitionSpec partition, List<Column> columns, long limit)
      throws OdpsException {
    TableSchema s = Warehouse.readSchema(project, name);
    List<Column> all = s.getColumns();
    List<PartitionSpec> parts = new ArrayList<>();
    boolean withParts = false;
    if (s.getPartitionColumns().isEmpty()) {
      parts.add(new PartitionSpec());
    } else if (partition != null && !partition.isEmpty()) {
      if (!Warehouse.partitionExists(project, name, partition)) {
        throw new NoSuchObjectException("Partition not found: " + partition);
      }
      parts.add(partition);
    } else {
      parts.addAll(Warehouse.listPartitions(project, name));
      withParts = true;
      all.addAll(s.getPartitionColumns());
    }
    List<Column> cols = columns == null ? all : columns;
    int[] pick = new int[cols.size()];
    for (int i = 0; i < pick.length; i++) {
      pick[i] = -1;
      for (int j = 0; j < all.size(); j++) {
        if (all.get(j).getName().equalsIgnoreCase(cols.get(i).getName())) {
          pick[i] = j;
        }
      }
      if (pick[i] < 0) {
        throw new OdpsException("Column not found: " + cols.get(i).getName());
      }
    }
    Column[] outCols = new Column[pick.length];
    for (int i = 0; i < pick.length; i++) {
      outCols[i] = all.get(pick[i]);
    }
    List<Record> records = new ArrayList<>();
    int dataCount = s.getColumns().size();
    for (PartitionSpec p : parts) {
      for (Object[] row : Warehouse.readRows(project, name, p)) {
        if (records.size() >= limit) {
          break;
        }
        Object[] full = new Object[all.size()];
        System.arraycopy(row, 0, full, 0, Math.min(row.length, dataCount));
        if (withParts) {
          for (int k = 0; k < s.getPartitionColumns().size(); k++) {
            full[dataCount + k] = p.get(s.getPartitionColumns().get(k).getName().toLowerCase());
          }
        }
        Object[] out = new Object[pick.length];
        for (int i = 0; i < pick.length; i++) {
          out[i] = full[pick[i]];
        }
        records.add(new ArrayRecord(outCols, out));
      }
    }
    Iterator<Record> it = records.iterator();
    return new RecordReader() {
      public Record read() {
        return it.hasNext() ? it.next() : null;
      }

      public void close() {
      }
    };
  }

  /** Clustering of the table's data; tables of the local warehouse have none (null). */
  public ClusterInfo getClusterInfo() {
    return null;
  }

  /** Hash sharding of the table; tables of the local warehouse have none (null). */
  public Shard getShard() {
    return null;
  }

  public static class ClusterInfo {
    public static class SortColumn {
      private final String name;
      private final String order;

      public SortColumn(String name, String order) {
        this.name = name;
        this.order = order;
      }

      public String getName() {
        return name;
      }

      public String getOrder() {
        return order;
      }
    }

    private final String clusterType;
    private final long bucketNum;
    private final List<String> clusterCols;
    private final List<SortColumn> sortCols;

    public ClusterInfo(String clusterType, long bucketNum, List<String> clusterCols,
                       List<SortColumn> sortCols) {
      this.clusterType = clusterType;
      this.bucketNum = bucketNum;
      this.clusterCols = clusterCols;
      this.sortCols = sortCols;
    }

    public String getClusterType() {
      return clusterType;
    }

    public long getBucketNum() {
      return bucketNum;
    }

    public List<String> getClusterCols() {
      return clusterCols;
    }

    public List<SortColumn> getSortCols() {
      return sortCols;
    }
  }

  public Odps getOdps() {
    return odps;
  }

  @Override
  public String toString() {
    return project + "." + name;
  }
}
