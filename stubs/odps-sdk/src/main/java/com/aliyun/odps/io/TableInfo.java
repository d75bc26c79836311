/*
 * Stand-in for the old MapReduce API's TableInfo: a table name ("table" or "project.table") and an
 * optional partition given as "k1=v1/k2=v2" (or with commas), used as job input or output.
 */
package com.aliyun.odps.io;

import java.util.LinkedHashMap;

public class TableInfo {

  private final String tableName;
  private final String partSpec;
  private String projectName;

  public TableInfo(String tableName) {
    this(tableName, "");
  }

  public TableInfo(String projectName, String tableName, String partSpec) {
    this(tableName, partSpec);
    this.projectName = projectName;
  }

  public TableInfo(String tableName, String partSpec) {
    if (tableName == null || tableName.trim().isEmpty()) {
      throw new IllegalArgumentException("Table name is required");
    }
    this.tableName = tableName.trim();
    this.partSpec = partSpec == null ? "" : partSpec.trim().replace(',', '/');
  }

  public String getTableName() {
    return tableName;
  }

  public String getPartSpec() {
    return partSpec;
  }

  public String getProjectName() {
    return projectName;
  }

  /** The partition as column name to value, in order. */
  public LinkedHashMap<String, String> getPartSpecMap() {
    LinkedHashMap<String, String> map = new LinkedHashMap<>();
    for (String kv : partSpec.split("/")) {
      int eq = kv.indexOf('=');
      if (eq > 0) {
        map.put(kv.substring(0, eq).trim(), kv.substring(eq + 1).trim().replaceAll("^'(.*)'$", "$1"));
      }
    }
    return map;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof TableInfo && toString().equals(o.toString());
  }

  @Override
  public int hashCode() {
    return toString().hashCode();
  }

  @Override
  public String toString() {
    return partSpec.isEmpty() ? tableName : tableName + "/" + partSpec;
  }
}
