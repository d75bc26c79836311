/*
 * An UNDO TABLE statement with the table partition in child slot 0 and the log identifier it goes
 * back to in slot 1, both written through setChild; toString rebuilds it as UNDO TABLE <partition>
 * TO <log id>;.
 */
package com.aliyun.odps.compiler;

public class UndoStatement extends Statement {
  protected static final int CHILD_COUNT = 2;

  private TablePartition tablePartition;
  private Identifier logId;

  public UndoStatement(ParseTreeInfo pt, TablePartition tablePartition, Identifier logId) {
    super(pt);
    setTablePartition(tablePartition);
    setLogId(logId);
  }

  public TablePartition getTablePartition() {
    return tablePartition;
  }

  public void setTablePartition(TablePartition tablePartition) {
    setChild(0, tablePartition);
  }

  public Identifier getLogId() {
    return logId;
  }

  public void setLogId(Identifier logId) {
    setChild(1, logId);
  }

  /**
   * Ids outside this node's two slots are passed on to the superclass.
   */
  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        tablePartition = replaceChild(id, tablePartition, child);
        break;
      case 1:
        logId = replaceChild(id, logId, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  @Override
  public String toString() {
    return "UNDO TABLE " + tablePartition + " TO " + logId + ";";
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
