package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.type.Type;

/**
 * A column of a plan operator's output: the operator that makes it, its place there, the table
 * name it can be qualified with, its name, a name unique within the plan, and its type.
 */
public class ColumnInfo extends ColumnKey {

  final String tableName;
  final String name;
  final String uniqueName;
  final Type type;

  public ColumnInfo(DataOp from, int index, String tableName, String name, String uniqueName, Type type) {
    // Equality and hash come from ColumnKey, so two columns at the same operator and index are
    // equal whatever their names or types.
    super(from, index);
    this.tableName = tableName;
    this.name = name;
    this.uniqueName = uniqueName;
    this.type = type;
  }

  public ColumnInfo(DataOp from, int index, String tableName, String name, Type type) {
    // uniqueName defaults to name.
    this(from, index, tableName, name, name, type);
  }

  public ColumnInfo(DataOp from, int index, String name, Type type) {
    // Without a table qualifier, toString prints the bare name.
    this(from, index, null, name, type);
  }

  @Override
  public String toString() {
    // e.g. table t and column c print as t.c.
    return tableName == null ? name : tableName + "." + name;
  }
}
