/* Stand-in for the service SDK's record pack: records gathered in memory and written as one block. */
package com.aliyun.odps.tunnel.io;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.aliyun.odps.TableSchema;
import com.aliyun.odps.data.Record;

public class ProtobufRecordPack {

  private final TableSchema schema;
  private final List<Object[]> rows = new ArrayList<>();
  private long bytes;
  private boolean complete;

  public ProtobufRecordPack(TableSchema schema) {
    this(schema, null);
  }

  /**
   * The option is ignored in this stub, and rows stay as uncompressed arrays rather than a
   * serialized stream.
   */
  public ProtobufRecordPack(TableSchema schema, CompressOption option) {
    this.schema = schema;
  }

  public void append(Record r) throws IOException {
    if (complete) {
      throw new IOException("Record pack is complete");
    }
    if (r.getColumnCount() != schema.getColumns().size()) {
      throw new IOException("Record has " + r.getColumnCount() + " columns, table has "
                            + schema.getColumns().size());
    }
    Object[] row = r.toArray();
    rows.add(row);
    bytes += TunnelRecordWriter.sizeOf(row);
  }

  public long getTotalBytes() throws IOException {
    return bytes;
  }

  public long getSize() {
    return rows.size();
  }

  public void reset() throws IOException {
    rows.clear();
    bytes = 0;
    complete = false;
  }

  public void complete() throws IOException {
    complete = true;
  }

  /** The rows appended so far. */
  public List<Object[]> rows() {
    return rows;
  }
}
