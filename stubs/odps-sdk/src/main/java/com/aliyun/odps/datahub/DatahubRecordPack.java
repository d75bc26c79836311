/* Stand-in for the service SDK's streaming record pack: records of the stream schema gathered in memory. */
package com.aliyun.odps.datahub;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.aliyun.odps.TableSchema;
import com.aliyun.odps.data.Record;

public class DatahubRecordPack {

  private final TableSchema schema;
  private final List<Object[]> rows = new ArrayList<>();

  public DatahubRecordPack(TableSchema schema) {
    this.schema = schema;
  }

  public void append(Record r) throws IOException {
    if (r.getColumnCount() != schema.getColumns().size()) {
      throw new IOException("Record has " + r.getColumnCount() + " columns, stream has "
                            + schema.getColumns().size());
    }
    rows.add(r.toArray());
  }

  public void clear() {
    rows.clear();
  }

  List<Object[]> rows() {
    return rows;
  }
}
