/*
 * Syntax node for SHOW CREATE TABLE on one table reference, kept as tree child slot 0. It is
 * categorised as OTHER and printed back as SQL by toString.
 */
package com.aliyun.odps.compiler;

public class ShowCreateTableStatement extends Statement {

  private TableNameRef tableName;

  ShowCreateTableStatement(ParseTreeInfo pt, TableNameRef tableName) {
    super(pt);
    setTableName(tableName);
  }

  private void setTableName(TableNameRef tableName) {
    setChild(0, tableName);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    // Only slot 0 exists; any other id fails the assertion.
    assert id == 0;
    tableName = replaceChild(0, tableName, child);
  }

  public TableNameRef getTableName() {
    return tableName;
  }

  @Override
  public String toString() {
    return "SHOW CREATE TABLE " + tableName + ";";
  }

  @Override
  public Statement.Category getCategory() {
    return Category.OTHER;
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
