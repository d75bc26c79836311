/*
 * One named window definition, with the name in child slot 0 and its specification in slot 1, both
 * written through setChild.
 */
package com.aliyun.odps.compiler;

public class WindowAsClause extends SyntaxTreeNode {
  protected static final int CHILD_COUNT = 2;

  private Identifier name;
  private WindowSpec spec;

  public WindowAsClause(ParseTreeInfo pt, Identifier name, WindowSpec spec) {
    super(pt);
    setName(name);
    setSpec(spec);
  }

  public Identifier getName() {
    return name;
  }

  public void setName(Identifier name) {
    setChild(0, name);
  }

  public WindowSpec getSpec() {
    return spec;
  }

  public void setSpec(WindowSpec spec) {
    setChild(1, spec);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        name = replaceChild(id, name, child);
        break;
      case 1:
        spec = replaceChild(id, spec, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  @Override
  public String toString() {
    // Example: name w and a specification that prints as s give w AS (s), the form a WINDOW clause
    // lists.
    return name + " AS (" + spec + ')';
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
