/* Stand-in for the service SDK's streaming writer on one shard: each pack is appended to a partition at once. */
package com.aliyun.odps.datahub;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import com.aliyun.odps.OdpsException;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.Warehouse;

public class DatahubWriter {

  private final String project;
  private final String table;

  DatahubWriter(String project, String table) {
    this.project = project;
    this.table = table;
  }

  /** Appends the pack's records to the partition, which must exist. */
  public WriteResult write(PartitionSpec spec, DatahubRecordPack pack) throws IOException {
    try {
      if (!Warehouse.partitionExists(project, table, spec)) {
        throw new IOException("Partition not found: " + spec);
      }
      Warehouse.appendRows(project, table, spec, new ArrayList<>(pack.rows()));
    } catch (OdpsException e) {
      throw new IOException(e.getMessage(), e);
    }
    return new WriteResult(UUID.randomUUID().toString());
  }
}
