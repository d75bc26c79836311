/*
 * Syntax tree node for a table expression whose only child is an alias identifier, held in slot 0.
 * The constructor and setAlias both store it through setChild, and visitors reach the node through
 * accept.
 */
package com.aliyun.odps.compiler;

public class TableAsRef extends TableExpression {
  protected static final int CHILD_COUNT = 1;

  private Identifier alias;

  public TableAsRef(ParseTreeInfo pt, Identifier alias) {
    super(pt);
    setAlias(alias);
  }

  public Identifier getAlias() {
    return alias;
  }

  public void setAlias(Identifier alias) {
    setChild(0, alias);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        alias = replaceChild(id, alias, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
