/*
 * Syntax node for a stream insert that writes a table expression into a table partition, with a
 * flag choosing overwrite. Visitors dispatch through accept to the overload for this type, and
 * getCategory reports STREAM.
 */
package com.aliyun.odps.compiler;

public class StreamSqlStatement extends Statement {
  private TablePartition tablePartition;
  private TableExpression dataSource;
  private boolean overwrite;

  StreamSqlStatement(ParseTreeInfo pt, boolean overwrite,
                     TablePartition tablePartition, TableExpression dataSource) {
    super(pt);
    this.overwrite = overwrite;
    this.tablePartition = tablePartition;
    this.dataSource = dataSource;
  }

  public TableExpression getDataSource() {
    return dataSource;
  }

  public void setDataSource(TableExpression dataSource) {
    this.dataSource = dataSource;
  }

  public TablePartition getTablePartition() {
    return tablePartition;
  }

  public void setTablePartition(TablePartition tablePartition) {
    this.tablePartition = tablePartition;
  }

  public boolean isOverwrite() {
    return overwrite;
  }

  public void setOverwrite(boolean overwrite) {
    this.overwrite = overwrite;
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }

  @Override
  public Category getCategory() {
    return Category.STREAM;
  }

  @Override
  public String toString() {
    // The flag picks the keyword: with overwrite, partition t and source s print as REPLACE INTO
    // TABLE t s;, and without it as INSERT INTO TABLE t s;.
    return String.format("%s INTO TABLE %s %s;",
        overwrite ? "REPLACE" : "INSERT", tablePartition, dataSource);
  }
}
