/*
 * Syntax tree node of DROP FUNCTION, with the qualified name as child 0 and an IF EXISTS flag kept
 * as a plain field; its DDL category comes from DropStatement.
 */
package com.aliyun.odps.compiler;

public class DropFunctionStatement extends DropStatement {
  protected static final int CHILD_COUNT = 1;

  private QualifiedName name;
  private boolean checkExists;

  public DropFunctionStatement(ParseTreeInfo pt, QualifiedName name, boolean checkExists) {
    super(pt);
    setName(name);
    this.checkExists = checkExists;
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
    // Prints DROP FUNCTION IF EXISTS f; when checkExists is set, and DROP FUNCTION f; otherwise.
    return "DROP FUNCTION " + (checkExists ? "IF EXISTS " : "") + name + ";";
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
