// Stand-in for the table store (OTS) client SDK class of the same name: only what 006 calls.
package com.aliyun.openservices.ots.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class Row {
  private final Map<String, ColumnValue> columns = new LinkedHashMap<>();

  Row() {
  }

  void addColumn(String name, ColumnValue value) {
    columns.put(name, value);
  }

  public Map<String, ColumnValue> getColumns() {
    return columns;
  }
}
