/*
 * Abstract base for ALTER TABLE nodes, holding the target table in child slot 0 and supplying the
 * ALTER TABLE <name> prefix that subclasses extend in their own toString.
 */
package com.aliyun.odps.compiler;

/**
 * Base class of all table alternation statements.
 */
public abstract class AlterTableStatement extends AbstractAlterTableStatement {

  final static int CHILD_COUNT = 1;

  private TableRef table;

  AlterTableStatement(ParseTreeInfo pt, TableRef table) {
    super(pt);
    setTable(table);
  }

  public TableRef getTable() {
    return table;
  }

  public void setTable(TableRef table) {
    setChild(0, table);
  }

  /**
   * Slot 0 is the table and every other id is passed up to the parent, which lets subclasses
   * number their own children from 1.
   */
  @SuppressWarnings("unchecked")
  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        this.table = replaceChild(id, this.table, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  @Override
  public String toString() {
    return "ALTER TABLE " + table.getName();
  }

  protected StringBuilder toString(StringBuilder sb) {
    return sb.append("ALTER TABLE ").append(table.getName());
  }

}
