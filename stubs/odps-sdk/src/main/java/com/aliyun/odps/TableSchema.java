/* Stand-in for the service SDK's table schema: data columns and partition columns. */
package com.aliyun.odps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TableSchema {

  private final List<Column> columns = new ArrayList<>();
  private final List<Column> partitionColumns = new ArrayList<>();
  private final Map<String, Integer> index = new HashMap<>();

  public void addColumn(Column c) {
    String key = c.getName().toLowerCase();
    if (index.containsKey(key) || getPartitionColumn(c.getName()) != null) {
      throw new IllegalArgumentException("Column " + c.getName() + " duplicated");
    }
    index.put(key, columns.size());
    columns.add(c);
  }

  public void addPartitionColumn(Column c) {
    if (index.containsKey(c.getName().toLowerCase()) || getPartitionColumn(c.getName()) != null) {
      throw new IllegalArgumentException("Column " + c.getName() + " duplicated");
    }
    partitionColumns.add(c);
  }

  public void setColumns(List<Column> columns) {
    this.columns.clear();
    this.index.clear();
    for (Column c : columns) {
      addColumn(c);
    }
  }

  public void setPartitionColumns(List<Column> partitionColumns) {
    this.partitionColumns.clear();
    for (Column c : partitionColumns) {
      addPartitionColumn(c);
    }
  }

  public List<Column> getColumns() {
    return new ArrayList<>(columns);
  }

  public List<Column> getPartitionColumns() {
    return new ArrayList<>(partitionColumns);
  }

  public Column getColumn(int idx) {
    return columns.get(idx);
  }

  public Column getColumn(String name) {
    return columns.get(getColumnIndex(name));
  }

  public int getColumnIndex(String name) {
    Integer i = index.get(name.toLowerCase());
    if (i == null) {
      throw new IllegalArgumentException("No such column: " + name);
    }
    return i;
  }

  public boolean containsColumn(String name) {
    return index.containsKey(name.toLowerCase());
  }

  public Column getPartitionColumn(String name) {
    for (Column c : partitionColumns) {
      if (c.getName().equalsIgnoreCase(name)) {
        return c;
      }
    }
    return null;
  }

  @Override
  public String toString() {
    return "columns " + columns + ", partitioned by " + partitionColumns;
  }
}
