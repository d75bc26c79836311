/*
 * COUNT statement over a table or partition; it is classed as DML and prints back as COUNT
 * followed by its target.
 */
package com.aliyun.odps.compiler;

public class CountTableStatement extends Statement {

  private TablePartition tablePartition;

  public CountTableStatement(ParseTreeInfo pt, TablePartition tablePartition) {
    super(pt);
    // Stored directly rather than through setChild, unlike the child fields of the other nodes.
    this.tablePartition = tablePartition;
  }

  public TablePartition getTablePartition() {
    return tablePartition;
  }

  @Override
  public Category getCategory() {
    return Category.DML;
  }

  @Override
  public String toString() {
    return "COUNT " + tablePartition + ";";
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
