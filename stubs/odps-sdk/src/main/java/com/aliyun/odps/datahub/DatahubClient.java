/*
 * Stand-in for the service SDK's legacy streaming (datahub) client of one table. On the local
 * service stand-in the stream schema is the table's data columns, shards are only counted, and a
 * writer appends each pack to the table's warehouse folder at once.
 */
package com.aliyun.odps.datahub;

import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.TableSchema;
import com.aliyun.odps.Warehouse;

public class DatahubClient {

  private final String project;
  private final String table;
  private final TableSchema schema;
  private long shards;

  public DatahubClient(Odps odps, String project, String table, String endpoint)
      throws OdpsException {
    // odps and endpoint are ignored here; the SDK's client reaches the service through them.
    this.project = project;
    this.table = table;
    this.schema = Warehouse.readSchema(project, table);
  }

  /** Loads the given number of shards, numbered from 0. */
  public void loadShard(long shardNumber) throws OdpsException {
    if (shardNumber <= 0) {
      throw new OdpsException("Shard number must be positive: " + shardNumber);
    }
    shards = shardNumber;
  }

  /** Shards of the local stand-in are loaded at once. */
  public void waitForShardLoad() throws OdpsException {
  }

  public TableSchema getStreamSchema() {
    return schema;
  }

  public DatahubWriter openDatahubWriter(long shardId) throws OdpsException {
    if (shardId < 0 || shardId >= shards) {
      throw new OdpsException("Shard " + shardId + " is not loaded (" + shards + " loaded)");
    }
    return new DatahubWriter(project, table);
  }
}
