/*
 * A USE statement naming the project to switch to, held as an identifier in child slot 0. Because
 * getCategory is not overridden, it runs under category OTHER.
 */
package com.aliyun.odps.compiler;

public class SwitchProjectStatement extends Statement {
  protected static final int CHILD_COUNT = 1;

  private Identifier project;

  public SwitchProjectStatement(ParseTreeInfo pt, Identifier project) {
    super(pt);
    setProject(project);
  }

  public Identifier getProject() {
    return project;
  }

  public void setProject(Identifier project) {
    setChild(0, project);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        project = replaceChild(id, project, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  @Override
  public String toString() {
    // Prints back as "USE ", the identifier's text and a semicolon.
    return "USE " + project + ";";
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
