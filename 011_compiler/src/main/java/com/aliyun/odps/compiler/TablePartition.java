/*
 * Pairs a table name reference with its partition expressions in child slots 0 and 1. It prints
 * them as the table text followed by a PARTITION clause.
 */
package com.aliyun.odps.compiler;

public class TablePartition extends SyntaxTreeNode {
  protected static final int CHILD_COUNT = 2;

  private TableNameRef table;
  private SyntaxTreeNodeList<PartitionExpression> partitions;

  public TablePartition(ParseTreeInfo pt, TableNameRef table, SyntaxTreeNodeList<PartitionExpression> partitions) {
    super(pt);
    setTable(table);
    setPartitions(partitions);
  }

  public TableNameRef getTable() {
    return table;
  }

  public void setTable(TableNameRef table) {
    setChild(0, table);
  }

  public SyntaxTreeNodeList<PartitionExpression> getPartitions() {
    return partitions;
  }

  public void setPartitions(SyntaxTreeNodeList<PartitionExpression> partitions) {
    setChild(1, partitions);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        table = replaceChild(id, table, child);
        break;
      case 1:
        partitions = replaceChild(id, partitions, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  /**
   * The partition spec as it follows a table name, " PARTITION (k=v, ...)", or "" without one.
   */
  public String getPartitionSpecStr() {
    return getPartitionSpecStr(partitions);
  }

  /**
   * Static, so it works on any partition list, not only on this node's. The leading space lets the
   * result follow a table name directly.
   */
  public static String getPartitionSpecStr(SyntaxTreeNodeList<PartitionExpression> partitions) {
    if (partitions == null || partitions.isEmpty()) {
      return "";
    }
    // Example: two expressions p1 and p2 give " PARTITION (p1, p2)", written through appendList
    // with ", " between items.
    return appendList(new StringBuilder(" PARTITION ("), partitions, ", ").append(')').toString();
  }

  @Override
  public String toString() {
    // With no partitions or an empty list the spec string is "", so this is just the table text.
    return table + getPartitionSpecStr();
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
