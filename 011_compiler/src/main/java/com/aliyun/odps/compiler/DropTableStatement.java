/*
 * Syntax tree node of DROP TABLE, with the table name as child 0 and the IF EXISTS and PURGE flags
 * as plain fields set once in the constructor.
 */
package com.aliyun.odps.compiler;

public class DropTableStatement extends DropStatement {
  protected static final int CHILD_COUNT = 1;

  private QualifiedName name;
  private boolean checkExists;
  private boolean purge;

  public DropTableStatement(ParseTreeInfo pt, QualifiedName name, boolean checkExists, boolean purge) {
    super(pt);
    setName(name);
    this.checkExists = checkExists;
    this.purge = purge;
  }

  public QualifiedName getName() {
    return name;
  }

  public void setName(QualifiedName name) {
    setChild(0, name);
  }

  public boolean isCheckExists() {
    return checkExists;
  }

  public boolean isPurge() {
    return purge;
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        name = replaceChild(id, name, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  @Override
  public String toString() {
    // Both flags can appear together, as in DROP TABLE IF EXISTS t PURGE;, with IF EXISTS before
    // the name and PURGE after it.
    return "DROP TABLE " + (checkExists ? "IF EXISTS " : "") + name + (purge ? " PURGE" : "") + ";";
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
