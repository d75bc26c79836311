/*
 * Syntax tree node for a TRUNCATE TABLE statement holding one child, the target TablePartition in
 * slot 0, and reported as DDL.
 */
package com.aliyun.odps.compiler;

public class TruncateTableStatement extends Statement {

  // target table
  private TablePartition tablePartition; // tablePartition = 0

  public TruncateTableStatement(ParseTreeInfo pt, TablePartition tablePartition) {
    super(pt);
    // Goes through setChild rather than assigning the field, so the partition is stored by
    // replaceChild like any later replacement.
    setTablePartition(tablePartition);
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
        // Any id other than 0 falls to Statement's own handling.
        super.setChild(id, child);
        break;
    }
  }

  @Override
  public Category getCategory() {
    return Category.DDL;
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }

  @Override
  public String toString() {
    // A null partition prints as "TRUNCATE TABLE null;" through string concatenation.
    return "TRUNCATE TABLE " + tablePartition + ';';
  }
}
