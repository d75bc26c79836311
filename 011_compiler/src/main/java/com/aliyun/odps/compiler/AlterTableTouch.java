/*
 * Syntax tree node for ALTER TABLE ... TOUCH, holding a list of partition specs in child slot 1,
 * where each spec is itself a list of partition expressions.
 */
package com.aliyun.odps.compiler;

public final class AlterTableTouch extends AlterTableStatement {
  SyntaxTreeNodeList<SyntaxTreeNodeList<PartitionExpression>> partitions;

  public AlterTableTouch(ParseTreeInfo pt, TableRef table,
                         SyntaxTreeNodeList<SyntaxTreeNodeList<PartitionExpression>> partitions) {
    super(pt, table);
    setPartitions(partitions);
  }

  public SyntaxTreeNodeList<SyntaxTreeNodeList<PartitionExpression>> getPartitions() {
    return partitions;
  }

  public void setPartitions(SyntaxTreeNodeList<SyntaxTreeNodeList<PartitionExpression>> partitions) {
    setChild(1, partitions);
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 1:
        this.partitions =
            replaceChild(id, this.partitions, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  /**
   * Each partition spec is rendered by TablePartition.getPartitionSpecStr and appended in list
   * order, with no separator added here. With null partitions the result is just ALTER TABLE
   * <name> TOUCH;.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(super.toString()).append(" TOUCH");
    if (partitions != null) {
      for (SyntaxTreeNodeList<PartitionExpression> partition : partitions) {
        sb.append(TablePartition.getPartitionSpecStr(partition));
      }
    }
    return sb.append(";").toString();
  }
}
