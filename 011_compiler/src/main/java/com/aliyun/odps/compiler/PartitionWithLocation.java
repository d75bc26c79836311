/*
 * Keeps the partition spec list and the optional location string as child slots 0 and 1, each set
 * through setChild so a tree rewrite can replace either one. toString prints the node back as
 * PARTITION with the spec in parentheses, followed by LOCATION only when a location is present.
 */
package com.aliyun.odps.compiler;

/**
 * A partition spec with an optional location, as in ALTER TABLE ... ADD PARTITION.
 */
public class PartitionWithLocation extends SyntaxTreeNode {

  private SyntaxTreeNodeList<PartitionExpression> partitionSpec;
  private StringLiteral location;

  public PartitionWithLocation(ParseTreeInfo pt, SyntaxTreeNodeList<PartitionExpression> partitionSpec,
      StringLiteral location) {
    super(pt);
    setPartitionSpec(partitionSpec);
    setLocation(location);
  }

  public SyntaxTreeNodeList<PartitionExpression> getPartitionSpec() {
    return partitionSpec;
  }

  public void setPartitionSpec(SyntaxTreeNodeList<PartitionExpression> partitionSpec) {
    setChild(0, partitionSpec);
  }

  public StringLiteral getLocation() {
    return location;
  }

  public void setLocation(StringLiteral location) {
    setChild(1, location);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    // Id 0 is the partition spec and id 1 the location; other ids are left to the superclass.
    switch (id) {
      case 0:
        partitionSpec = replaceChild(id, partitionSpec, child);
        break;
      case 1:
        location = replaceChild(id, location, child);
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
    StringBuilder buf = new StringBuilder("PARTITION (");
    appendList(buf, partitionSpec, ", ");
    buf.append(')');
    // A null location is allowed and drops the LOCATION part, so a spec alone prints as just
    // PARTITION followed by its comma-separated list in parentheses.
    if (location != null) {
      buf.append(" LOCATION ").append(location);
    }
    return buf.toString();
  }
}
