/* Stand-in for the service SDK's partition handle of a table in the local warehouse. */
package com.aliyun.odps;

import java.nio.file.Path;
import java.util.Date;

public class Partition {

  private final Table table;
  private final PartitionSpec spec;

  Partition(Table table, PartitionSpec spec) {
    this.table = table;
    this.spec = spec;
  }

  public PartitionSpec getPartitionSpec() {
    return spec;
  }

  private Path dir() {
    try {
      return Warehouse.partitionDir(table.getProject(), table.getName(), spec);
    } catch (OdpsException e) {
      throw new ReloadException(e);
    }
  }

  public Date getCreatedTime() {
    return new Date(Warehouse.modified(dir()));
  }

  public Date getLastMetaModifiedTime() {
    return getCreatedTime();
  }

  public Date getLastDataModifiedTime() {
    return new Date(Warehouse.modified(dir()));
  }

  public long getSize() {
    return Warehouse.size(dir());
  }

  /** The local warehouse stores no replicas: the physical size is the size. */
  public long getPhysicalSize() {
    return getSize();
  }

  /** The partition's lifecycle in days; local partitions, like their tables, have none (-1). */
  public long getLifeCycle() {
    return table.getLife();
  }

  public boolean isArchived() {
    return false;
  }

  /** The number of row files holding the partition's data. */
  public long getFileNum() {
    try (java.util.stream.Stream<Path> s = java.nio.file.Files.walk(dir())) {
      return s.filter(p -> p.toString().endsWith(".rows")).count();
    } catch (java.io.IOException e) {
      throw new ReloadException(e);
    }
  }

  @Override
  public String toString() {
    return spec.toString();
  }
}
