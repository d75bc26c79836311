/*
 * Syntax tree node for adding, removing or listing trusted projects; it holds the operation and a
 * project name and prints the statement back as text.
 */
package com.aliyun.odps.compiler;

public class TrustedProjectOperationStatement extends AuthorizationStatement {
  Type type;
  Identifier projectName;

  public TrustedProjectOperationStatement(ParseTreeInfo pt, Type type, Identifier projectName) {
    super(pt);

    this.type = type;
    this.projectName = projectName;
  }

  enum Type {
    ADD, REMOVE, LIST
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }

  @Override
  public String toString() {
    // LIST ignores projectName; other types print the enum name, so ADD with project p gives "ADD
    // TRUSTEDPROJECT p;".
    if (type == Type.LIST) {
      return "LIST TRUSTEDPROJECTS;";
    }
    return String.format("%s TRUSTEDPROJECT %s;", type, projectName);
  }
}
