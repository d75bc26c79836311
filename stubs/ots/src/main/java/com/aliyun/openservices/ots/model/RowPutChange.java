// Stand-in for the table store (OTS) client SDK class of the same name: only what 006 calls.
package com.aliyun.openservices.ots.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class RowPutChange extends RowChange {
  private final Map<String, ColumnValue> attributeColumns = new LinkedHashMap<>();

  public void addAttributeColumn(String name, ColumnValue value) {
    attributeColumns.put(name, value);
  }

  public Map<String, ColumnValue> getAttributeColumns() {
    return attributeColumns;
  }
}
