package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.meta.Table;

/**
 * A table a task reads or writes, as the task detail lists it: project, name, owner, category and
 * the names of its columns and partition columns.
 */
public class TableInfo {

  String project;
  String name;
  String owner;
  OdpsTableCategory category;
  String[] columns;
  String[] partitions;
  /**
   * Both flags start false, and neither constructor sets them.
   */
  public boolean isCreatedInCurrentScript;
  boolean isCreateTableAs;

  public TableInfo(String project, String name, OdpsTableCategory category, String[] columns,
      String[] partitions) {
    this.project = project;
    this.name = name;
    this.category = category;
    this.columns = columns;
    this.partitions = partitions;
  }

  /**
   * The table as metadata describes it; a view has no table category.
   */
  public TableInfo(Table table, String[] columns, String[] partitions) {
    this(table.getProject(), table.getName(), category(table), columns, partitions);
    // Only this constructor sets the owner; the other leaves it null.
    this.owner = table.getOwner();
  }

  private static OdpsTableCategory category(Table table) {
    // A view, or a table with no category, gets null.
    if (table.getCategory() == null || table.getCategory() == Table.Category.VIRTUAL_VIEW) {
      return null;
    }
    try {
      // The category is matched by constant name. A category this enum lacks falls back to OFFLINE
      // rather than failing.
      return OdpsTableCategory.valueOf(table.getCategory().name());
    } catch (IllegalArgumentException e) {
      return OdpsTableCategory.OFFLINE;
    }
  }

  public String getProject() {
    return project;
  }

  public String getName() {
    return name;
  }

  public String getOwner() {
    return owner;
  }

  public String[] getColumns() {
    return columns;
  }

  public boolean isCreateTableAs() {
    return isCreateTableAs;
  }

  @Override
  public String toString() {
    return project + "." + name;
  }
}
