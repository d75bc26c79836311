/*
 * Looks up a column by table and column name, returning its ColumnInfo.
 */
package com.aliyun.odps.compiler;

public interface ColumnResolver {
  ColumnInfo resolveColumn(String tableName, String columnName);
}
