/* Stand-in for the service SDK's query result: an iterator over records with their schema and count. */
package com.aliyun.odps.data;

import java.util.Iterator;
import java.util.List;

import com.aliyun.odps.TableSchema;

public class ResultSet implements Iterator<Record>, Iterable<Record> {

  private final TableSchema schema;
  private final List<Record> records;
  private int next;

  public ResultSet(TableSchema schema, List<Record> records) {
    this.schema = schema;
    this.records = records;
  }

  public TableSchema getTableSchema() {
    return schema;
  }

  public long getRecordCount() {
    return records.size();
  }

  public boolean hasNext() {
    return next < records.size();
  }

  public Record next() {
    if (!hasNext()) {
      throw new java.util.NoSuchElementException();
    }
    return records.get(next++);
  }

  public Iterator<Record> iterator() {
    return this;
  }
}
