/*
 * Syntax tree node of DESC and DESC EXTENDED on a table or partition; the partition is child 0,
 * and the extended flag is a plain field fixed at construction.
 */
package com.aliyun.odps.compiler;

public class DescribeStatement extends Statement {
  protected static final int CHILD_COUNT = 1;

  private boolean extended;
  private TablePartition tablePartition;

  public DescribeStatement(ParseTreeInfo pt, boolean extended, TablePartition tablePartition) {
    super(pt);
    this.extended = extended;
    setTablePartition(tablePartition);
  }

  public boolean isExtended() {
    return extended;
  }

  public TablePartition getTablePartition() {
    return tablePartition;
  }

  public void setTablePartition(TablePartition tablePartition) {
    setChild(0, tablePartition);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        tablePartition = replaceChild(id, tablePartition, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  @Override
  public String toString() {
    // EXTENDED appears only when the flag is set, giving DESC EXTENDED t; rather than DESC t;.
    return "DESC " + (extended ? "EXTENDED " : "") + tablePartition + ";";
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
