/*
 * Syntax node that merges several source partitions of a table into one destination partition. The
 * source specs and the destination spec sit in child slots 1 and 2, and setChild sends any other
 * id to the base statement. checkExists and purge are plain flags, not children. For two sources
 * with both flags set, toString prints the base text, then " MERGE IF EXISTS", the two specs
 * joined by a comma, " OVERWRITE" with the destination spec, " PURGE" and a final ";".
 */
package com.aliyun.odps.compiler;

public class AlterTableMergePartition extends AlterTableStatement {
  /**
   * Two slots are added after the base statement's own slots.
   */
  protected static final int CHILD_COUNT = AlterTableStatement.CHILD_COUNT + 2;

  SyntaxTreeNodeList<SyntaxTreeNodeList<PartitionExpression>> src;
  SyntaxTreeNodeList<PartitionExpression> dest;
  boolean checkExists;
  boolean purge;

  public AlterTableMergePartition(ParseTreeInfo pt, TableRef table, SyntaxTreeNodeList<SyntaxTreeNodeList<PartitionExpression>> src, SyntaxTreeNodeList<PartitionExpression> dest, boolean checkExists, boolean purge) {
    super(pt, table);
    // The setters go through setChild so the nodes are attached with replaceChild rather than
    // assigned directly.
    setSrc(src);
    setDest(dest);
    this.checkExists = checkExists;
    this.purge = purge;
  }

  public void setSrc(SyntaxTreeNodeList<SyntaxTreeNodeList<PartitionExpression>> src) {
    setChild(1, src);
  }

  public void setDest(SyntaxTreeNodeList<PartitionExpression> dest) {
    setChild(2, dest);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 1:
        src = replaceChild(id, src, child);
        break;
      case 2:
        dest = replaceChild(id, dest, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }

  @Override
  public String toString() {
    StringBuilder buf = new StringBuilder(super.toString()).append(" MERGE");
    if (checkExists) {
      buf.append(" IF EXISTS");
    }
    // The source specs are joined with a bare comma, with no space after it.
    for (int i = 0; i < src.size(); i++) {
      buf.append(i > 0 ? "," : "").append(TablePartition.getPartitionSpecStr(src.get(i)));
    }
    buf.append(" OVERWRITE").append(TablePartition.getPartitionSpecStr(dest));
    if (purge) {
      buf.append(" PURGE");
    }
    return buf.append(";").toString();
  }
}
