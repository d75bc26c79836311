/* Stand-in for the service SDK's tunnel block writer: its rows become one block of an upload session on close. */
package com.aliyun.odps.tunnel.io;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.aliyun.odps.TableSchema;
import com.aliyun.odps.Warehouse;
import com.aliyun.odps.data.Binary;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.data.RecordWriter;

public class TunnelRecordWriter implements RecordWriter {

  private final TableSchema schema;
  private final Path block;
  private final List<Object[]> rows = new ArrayList<>();
  private long bytes;
  private boolean closed;

  public TunnelRecordWriter(TableSchema schema, Path block) {
    this.schema = schema;
    this.block = block;
  }

  public void write(Record r) throws IOException {
    if (closed) {
      throw new IOException("Writer is closed");
    }
    if (r.getColumnCount() != schema.getColumns().size()) {
      throw new IOException("Record has " + r.getColumnCount() + " columns, table has "
                            + schema.getColumns().size());
    }
    Object[] row = r.toArray();
    // Rows stay in memory until close() writes the whole block file, whereas the SDK writer
    // streams each record to the tunnel as it is written.
    rows.add(row);
    bytes += sizeOf(row);
  }

  public long getTotalBytes() {
    return bytes;
  }

  public void close() throws IOException {
    if (!closed) {
      closed = true;
      Warehouse.writeRows(block, rows);
    }
  }

  /** A rough byte count of a row, as the tunnel reports sizes. */
  static long sizeOf(Object[] row) {
    long n = 0;
    for (Object v : row) {
      if (v == null) {
        n += 1;
      } else if (v instanceof String) {
        n += ((String) v).getBytes(StandardCharsets.UTF_8).length;
      } else if (v instanceof byte[]) {
        n += ((byte[]) v).length;
      } else if (v instanceof Binary) {
        n += ((Binary) v).length();
      } else if (v instanceof BigDecimal) {
        n += v.toString().length();
      } else {
        n += 8;
      }
    }
    return n;
  }
}
