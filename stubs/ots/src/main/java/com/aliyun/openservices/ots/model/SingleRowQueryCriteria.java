// Stand-in for the table store (OTS) client SDK class of the same name: only what 006 calls.
package com.aliyun.openservices.ots.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SingleRowQueryCriteria {
  private final String tableName;
  private final Map<String, PrimaryKeyValue> primaryKeys = new LinkedHashMap<>();
  private final List<String> columnNames = new ArrayList<>();

  public SingleRowQueryCriteria(String tableName) {
    this.tableName = tableName;
  }

  public String getTableName() {
    return tableName;
  }

  public void addPrimaryKey(String name, PrimaryKeyValue value) {
    primaryKeys.put(name, value);
  }

  public Map<String, PrimaryKeyValue> getPrimaryKeys() {
    return primaryKeys;
  }

  public void addColumnName(String name) {
    columnNames.add(name);
  }

  public List<String> getColumnNames() {
    return columnNames;
  }
}
