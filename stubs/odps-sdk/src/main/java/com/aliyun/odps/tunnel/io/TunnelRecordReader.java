/* Stand-in for the service SDK's tunnel record reader over a range of a download session's rows. */
package com.aliyun.odps.tunnel.io;

import java.io.IOException;
import java.util.List;

import com.aliyun.odps.Column;
import com.aliyun.odps.data.ArrayRecord;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.data.RecordReader;

public class TunnelRecordReader implements RecordReader {

  private final Column[] columns;
  private final int[] pick;
  private final List<Object[]> rows;
  private int next;
  private long bytes;

  public TunnelRecordReader(Column[] columns, int[] pick, List<Object[]> rows) {
    this.columns = columns;
    this.pick = pick;
    this.rows = rows;
  }

  public Record read() throws IOException {
    return read(null);
  }

  /** Reads the next row into reuse (or a new record when null); null at the end. */
  public Record read(Record reuse) throws IOException {
    if (next >= rows.size()) {
      return null;
    }
    Object[] row = rows.get(next++);
    bytes += TunnelRecordWriter.sizeOf(row);
    Record r = reuse != null ? reuse : new ArrayRecord(columns);
    for (int i = 0; i < pick.length; i++) {
      r.set(i, pick[i] < row.length ? row[pick[i]] : null);
    }
    return r;
  }

  public long getTotalBytes() {
    return bytes;
  }

  /**
   * Does nothing here; the SDK's reader closes its connection.
   */
  public void close() throws IOException {
  }
}
