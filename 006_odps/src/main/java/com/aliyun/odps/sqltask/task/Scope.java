/*
 * A scope is built either bare, from a project and a table, or with a partition and column
 * descriptions. Only the name and type of each column description are copied into a Column. The
 * columns list is created on the first addColumn, so it stays null until a column is added.
 */
package com.aliyun.odps.sqltask.task;

import alsario.odps.ColumnDescriptionProtos;
import alsario.odps.PartitionSpecProtos;
import alsario.odps.TypeInfoProtos;

import com.aliyun.odps.compiler.TableInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The object a privilege is asked on: a project, or a table of it when table is set, narrowed to
 * a partition or to columns when those are set.
 */
class Scope {
  public String project;
  public String table;
  public PartitionSpecProtos.PartitionSpec partition;
  public List<Column> columns;

  static class Column {
    public String name;
    public TypeInfoProtos.TypeInfo type;

    Column(String name, TypeInfoProtos.TypeInfo type) {
      this.name = name;
      this.type = type;
    }
  }

  Scope(String project, String table) {
    this.project = project;
    this.table = table;
  }

  Scope(String project, String table, List<ColumnDescriptionProtos.ColumnDescription> columns) {
    // The partition is null, so this scope narrows only by columns.
    this(project, table, null, columns);
  }

  Scope(String project, String table, PartitionSpecProtos.PartitionSpec partition,
        List<ColumnDescriptionProtos.ColumnDescription> columns) {
    this(project, table);
    this.partition = partition;
    // A null description list leaves columns null rather than empty.
    if (columns != null) {
      for (ColumnDescriptionProtos.ColumnDescription c : columns) {
        addColumn(c.getName(), c.getTypeInfo());
      }
    }
  }

  void addColumn(String name, TypeInfoProtos.TypeInfo type) {
    if (columns == null) {
      columns = new ArrayList<>();
    }
    columns.add(new Column(name, type));
  }

  /**
   * Only the project and table name are taken, so partition and columns stay unset.
   */
  static Scope fromTableInfo(TableInfo tableInfo) {
    return new Scope(tableInfo.getProject(), tableInfo.getName());
  }
}
