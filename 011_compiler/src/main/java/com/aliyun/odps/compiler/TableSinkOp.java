/*
 * Unary data operator that writes the rows of its single operand to a target table, carrying the
 * write options: overwrite, create-table-as, partition expressions, statistics and an optional
 * cache timestamp. It adds no columns of its own; columns() hands back the operand's list. Any
 * statistics given are bound against those columns during construction.
 */
package com.aliyun.odps.compiler;

import java.util.List;

public class TableSinkOp extends UnaryTableOp implements TableOp {
  String project;
  String tableName;
  TableTypeInfo tableTypeInfo;
  boolean overwrite;
  SyntaxTreeNodeList<PartitionExpression> partitions;
  SyntaxTreeNodeList<StatisticInfo> stats;
  boolean isCreateTableAs;
  Long cacheValidSince;

  /**
   * Builds a sink with no target table, reusing the operand's parse-tree info; because tableName
   * is null, it prints as AdhocSink.
   */
  TableSinkOp(DataOp operand) {
    this(operand.pt, operand, null, null, null, false, false, null, null, null);
  }

  TableSinkOp(ParseTreeInfo pt, DataOp operand,
      String project, String tableName, TableTypeInfo tableTypeInfo,
      boolean overwrite, boolean isCreateTableAs,
      SyntaxTreeNodeList<PartitionExpression> partitions,
      SyntaxTreeNodeList<StatisticInfo> stats) {
    this(pt, operand, project, tableName, tableTypeInfo, overwrite, isCreateTableAs, partitions,
        stats, null);
  }

  TableSinkOp(ParseTreeInfo pt, DataOp operand,
      String project, String tableName, TableTypeInfo tableTypeInfo,
      boolean overwrite, boolean isCreateTableAs,
      SyntaxTreeNodeList<PartitionExpression> partitions,
      SyntaxTreeNodeList<StatisticInfo> stats, Long cacheValidSince) {
    super(pt, operand);
    this.project = project;
    this.tableName = tableName;
    this.tableTypeInfo = tableTypeInfo;
    this.overwrite = overwrite;
    this.partitions = partitions;
    this.stats = stats;
    this.isCreateTableAs = isCreateTableAs;
    this.cacheValidSince = cacheValidSince;
    // Statistics are bound only when present. The resolver ignores the table qualifier, matches
    // the column name against the operand's columns ignoring case, and takes the first hit. A
    // match becomes a new ColumnInfo owned by this sink with the operand column's index, so a stat
    // on ID over operand columns (id, name) binds to index 0; no match returns null.
    if (stats != null) {
      resolveColumns(new ColumnResolver() {
        public ColumnInfo resolveColumn(String table, String name) {
          for (ColumnInfo c : TableSinkOp.this.columns()) {
            if (name.equalsIgnoreCase(c.name)) {
              return new ColumnInfo(TableSinkOp.this, c.index, c.name, c.type);
            }
          }
          return null;
        }
      }, stats);
    }
  }

  @Override
  public List<ColumnInfo> columns() {
    return getOperand().columns();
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

  @Override
  public StringBuilder toString(StringBuilder buf) {
    if (tableName == null) {
      buf.append("AdhocSink");
    } else {
      buf.append("TableSink(").append(project).append('.').append(tableName).append(')');
    }
    buf.append("<-").append(getOperand().toString());
    return buf;
  }
}
