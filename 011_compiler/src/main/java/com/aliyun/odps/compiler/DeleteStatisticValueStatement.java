/*
 * Syntax tree node for dropping statistics of a table partition, with the table as child 0 and a
 * list of column-name lists as child 1, both installed through setChild.
 */
package com.aliyun.odps.compiler;

public class DeleteStatisticValueStatement extends Statement {
  protected static final int CHILD_COUNT = 2;

  private TablePartition table;
  /**
   * Each inner list is one group of column identifiers, and the outer list may hold several
   * groups.
   */
  private SyntaxTreeNodeList<SyntaxTreeNodeList<Identifier>> columns;

  public DeleteStatisticValueStatement(ParseTreeInfo pt, TablePartition table, SyntaxTreeNodeList<SyntaxTreeNodeList<Identifier>> columns) {
    super(pt);
    setTable(table);
    setColumns(columns);
  }

  public TablePartition getTable() {
    return table;
  }

  public void setTable(TablePartition table) {
    setChild(0, table);
  }

  public SyntaxTreeNodeList<SyntaxTreeNodeList<Identifier>> getColumns() {
    return columns;
  }

  public void setColumns(SyntaxTreeNodeList<SyntaxTreeNodeList<Identifier>> columns) {
    setChild(1, columns);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        table = replaceChild(id, table, child);
        break;
      case 1:
        columns = replaceChild(id, columns, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  @Override
  public String toString() {
    // Only the table is printed; the column lists are left out, so two statements that differ only
    // in their columns print alike.
    return "ANALYZE TABLE " + table + " DELETE STATISTICS;";
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
