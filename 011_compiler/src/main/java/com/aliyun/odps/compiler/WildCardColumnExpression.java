/*
 * Keeps the optional table name in child slot 0, written through setChild; a null name means a
 * bare *.
 */
package com.aliyun.odps.compiler;

/**
 * The * of a select list, or t.* when a table name is given.
 */
public class WildCardColumnExpression extends Expression {

  private Identifier tableName;

  public WildCardColumnExpression(ParseTreeInfo pt, Identifier tableName) {
    super(pt);
    setTableName(tableName);
  }

  public WildCardColumnExpression(ParseTreeInfo pt) {
    this(pt, null);
  }

  /**
   * Takes its position from the table name, so the name must not be null here.
   */
  public WildCardColumnExpression(Identifier tableName) {
    this(tableName.pt, tableName);
  }

  public Identifier getTableName() {
    return tableName;
  }

  public void setTableName(Identifier tableName) {
    setChild(0, tableName);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    if (id == 0) {
      tableName = replaceChild(id, tableName, child);
    } else {
      super.setChild(id, child);
    }
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }

  @Override
  public String toString() {
    // Example: table name t prints as t.*, and no table name prints as *.
    return tableName == null ? "*" : tableName + ".*";
  }
}
