/*
 * Syntax tree node for the user, group or role a privilege is granted to. The name is kept in
 * child slot 0, and toString prints the type followed by the name.
 */
package com.aliyun.odps.compiler;

public class PrivilegePrincipal extends SyntaxTreeNode {
  enum PrincipalType {
    USER,
    GROUP,
    ROLE
  }

  private PrincipalType type;
  private Identifier name;

  PrivilegePrincipal(ParseTreeInfo pt, PrincipalType type, Identifier name) {
    super(pt);
    this.type = type;
    setName(name);
  }

  public PrincipalType getType() {
    return type;
  }

  public void setType(PrincipalType type) {
    this.type = type;
  }

  public Identifier getName() {
    return name;
  }

  public void setName(Identifier name) {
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
    // For USER the raw identifier text from name() is printed; other types use the identifier's
    // own toString.
    return String.format("%s %s", type.name(),
        type == PrincipalType.USER ? name.name() : name.toString());
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
