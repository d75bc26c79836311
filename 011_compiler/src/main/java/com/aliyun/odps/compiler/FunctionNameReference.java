/*
 * A reference to a function by name, as opposed to a call; the qualified name is its single child.
 */
package com.aliyun.odps.compiler;

public class FunctionNameReference extends Factor {
  protected static final int CHILD_COUNT = 1;

  private QualifiedName name;

  public FunctionNameReference(ParseTreeInfo pt, QualifiedName name) {
    super(pt);
    setName(name);
  }

  public QualifiedName getName() {
    return name;
  }

  public void setName(QualifiedName name) {
    setChild(0, name);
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
    // A project prefix is printed only when the name has one. For example, project p and name f
    // print as FUNCTION p::f, while an unqualified f prints as FUNCTION f.
    Identifier project = name.getProjectName();
    return "FUNCTION " + (project == null ? "" : project + "::") + name.getName();
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
