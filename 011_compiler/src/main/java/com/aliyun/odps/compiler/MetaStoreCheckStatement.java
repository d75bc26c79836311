/*
 * Syntax-tree node for an MSCK statement: an optional REPAIR flag, an optional table and a list of
 * partition specs. toString rebuilds the statement text, for example "MSCK REPAIR TABLE <table>
 * PARTITION (…), PARTITION (…);".
 */
package com.aliyun.odps.compiler;

public class MetaStoreCheckStatement extends Statement {
  boolean repair;
  TableNameRef table;
  SyntaxTreeNodeList<SyntaxTreeNodeList<PartitionExpression>> partitionSpecs;

  public MetaStoreCheckStatement(ParseTreeInfo pt, boolean repair,
          TableNameRef table, SyntaxTreeNodeList<
            SyntaxTreeNodeList<PartitionExpression>> partitionSpecs) {
    super(pt);
    this.repair = repair;
    this.table = table;
    this.partitionSpecs = partitionSpecs;
  }
  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("MSCK").append(repair ? " REPAIR" : "");
    if (table != null) {
      sb.append(" TABLE ").append(table);
      // Partition specs are printed only when a table is present. A comma is placed between specs,
      // each spec starts with " PARTITION (" and its items are joined with ", ".
      if (partitionSpecs != null && partitionSpecs.size() > 0) {
        for (int i = 0; i < partitionSpecs.size(); ++i) {
          if (i > 0) {
            sb.append(",");
          }
          sb.append(" PARTITION (");
          appendList(sb, partitionSpecs.get(i), ", ");
          sb.append(")");
        }
      }
    }

    return sb.append(";").toString();
  }  
}
