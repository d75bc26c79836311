/*
 * Leaf data operator that reads a stored table: it has no operands, and its output columns are
 * derived once, in the constructor, from the table's column types. Visitors of both kinds dispatch
 * straight to their overloads for this class, and toString(StringBuilder) prints project.table.
 */
package com.aliyun.odps.compiler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TableScanOp extends DataOp implements TableOp {
  String project;
  String tableName;
  TableTypeInfo tableTypeInfo;
  List<ColumnInfo> columns;
  SyntaxTreeNodeList<SyntaxTreeNodeList<Expression>> values;

  public TableScanOp(ParseTreeInfo pt, String project, String tableName,
      TableTypeInfo tableTypeInfo, SyntaxTreeNodeList<SyntaxTreeNodeList<Expression>> values) {
    super(pt);
    this.project = project;
    this.tableName = tableName;
    this.tableTypeInfo = tableTypeInfo;
    this.values = values;

    // Builds one ColumnInfo per column type in declaration order, with this scan as owner and the
    // index counting from 0, so a two-column table yields indexes 0 and 1. tableTypeInfo and its
    // type must be non-null, because both are dereferenced here.
    int index = 0;
    columns = new ArrayList<ColumnInfo>(tableTypeInfo.type.getColumnCount());
    for (ColumnType colType : tableTypeInfo.type.columnTypes) {
      ColumnInfo col = new ColumnInfo(this, index, tableName, colType.getName(), colType.getType());
      columns.add(col);
      ++index;
    }
  }

  @Override
  public List<DataOp> operands() {
    return Collections.emptyList();
  }

  @Override
  public <R, P> R accept(DataOpVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }

  @Override
  public List<ColumnInfo> columns() {
    return columns;
  }

  @Override
  public StringBuilder toString(StringBuilder buf) {
    return buf.append(project).append('.').append(tableName);
  }

  @Override
  public String getProject() {
    return project;
  }

  @Override
  public String getTableName() {
    return tableName;
  }

  @Override
  public TableTypeInfo getTableTypeInfo() {
    return tableTypeInfo;
  }

  @Override
  public void setTableTypeInfo(TableTypeInfo tableTypeInfo) {
    this.tableTypeInfo = tableTypeInfo;
  }

}
