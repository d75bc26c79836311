package com.aliyun.odps.lot.cbo.rel.odps;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelWriter;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.type.RelDataType;

/**
 * base class of odps table scan.
 */
public class AbstractQueryableTableScan extends TableScan {
  /**
   * Top of the sub plan; null until the first push, and deriveRowType needs it set.
   */
  protected RelNode root;

  protected AbstractQueryableTableScan(
      RelOptCluster cluster,
      RelTraitSet traitSet,
      RelOptTable table) {
    super(cluster, traitSet, table);
  }

  public RelWriter explainTerms(RelWriter pw) {
    return pw.item("sub plan", OdpsRelOptUtils.printRelTree(root));
  }

  /**
   * Push a node on top of the current sub plan; the new node becomes the root
   * and its row type becomes the row type of this scan.
   */
  public void push(RelNode relNode) {
    // The old root becomes input 0 of the new node, so each pushed node must have a single input.
    if (root != null) {
      relNode.replaceInput(0, root);
    }

    root = relNode;

    // The scan always reports the row type of the latest pushed node.
    updateRowType(root.getRowType());
  }

  private void updateRowType(RelDataType rowType) {
    this.rowType = rowType;
  }

  public RelNode getRoot() {
    return root;
  }

  @Override
  public RelDataType deriveRowType() {
    return root.getRowType();
  }
}
