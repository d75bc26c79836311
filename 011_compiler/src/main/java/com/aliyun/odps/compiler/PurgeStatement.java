/*
 * Syntax tree node for a purge statement, in one of two forms fixed at construction. A table purge
 * (temporary false) targets a table, or everything when the table is null. A temporary-output
 * purge (temporary true) targets an instance id, or everything when it is null. The form decides
 * the reported category and the rendered text.
 */
package com.aliyun.odps.compiler;

public class PurgeStatement extends Statement {
  private TableNameRef table;
  private Identifier instanceId;
  private boolean temporary;

  /**
   * The table form; instanceId is left unset.
   */
  public PurgeStatement(ParseTreeInfo pt, TableNameRef table) {
    super(pt);
    setTable(table);
    this.temporary = false;
  }

  /**
   * The temporary-output form; table is left unset.
   */
  public PurgeStatement(ParseTreeInfo pt, Identifier instanceId) {
    super(pt);
    setInstanceId(instanceId);
    this.temporary = true;
  }

  public TableNameRef getTable() {
    return table;
  }

  public Identifier getInstanceId() {
    return instanceId;
  }

  public boolean isTemporary() {
    return temporary;
  }

  public void setTable(TableNameRef table) {
    setChild(0, table);
  }

  public void setInstanceId(Identifier instanceId) {
    setChild(1, instanceId);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        table = replaceChild(id, table, child);
        break;

      case 1:
        instanceId = replaceChild(id, instanceId, child);
        break;

      default:
        super.setChild(id, child);
    }
  }

  @Override
  public Category getCategory() {
    return isTemporary() ? Category.OTHER : Category.DDL;
  }

  @Override
  public String toString() {
    if (!temporary) {
      return "PURGE " + (table != null ? "TABLE " + table : "ALL") + ';';
    } else {
      return "PURGE TEMPORARY OUTPUT " + (instanceId != null ? instanceId : "ALL") + ';';
    }
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
