/*
 * Statement node for EXSTORE on a table partition. It reads the table and partitions from the
 * wrapped TablePartition and prints as "EXSTORE " plus the partition text and ';'.
 */
package com.aliyun.odps.compiler;

public class ExstoreStatement extends Statement {
  TablePartition tablePartition;

  public ExstoreStatement(ParseTreeInfo pt, TablePartition tp) {
    super(pt);
    assert tp != null;
    this.tablePartition = tp;
  }

  public TableRef getTable() {
    return tablePartition.getTable();
  }

  public SyntaxTreeNodeList<PartitionExpression> getPartition() {
    return tablePartition.getPartitions();
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }

  @Override
  public String toString() {
    return "EXSTORE " + tablePartition.toString() + ";";
  }
}
