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

  @Override
  public String toString() {
    return spec.toString();
  }
}
