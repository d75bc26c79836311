/*
 * Syntax node for the ADD GROUP, REMOVE GROUP and LIST GROUPS authorization statements. opType
 * decides which of the optional name, comment and user fields toString reads.
 */
package com.aliyun.odps.compiler;

public class GroupOperationStatement extends AuthorizationStatement {
  public enum Type { ADD, REMOVE, LIST }
  final Type opType;
  final Identifier name;
  final StringLiteral comment;
  final Identifier user;

  GroupOperationStatement(ParseTreeInfo pt,
                          Type opType,
                          Identifier name,
                          StringLiteral comment,
                          Identifier user) {
    super(pt);
    this.opType = opType;
    this.name = name;
    this.comment = comment;
    this.user = user;
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }

  @Override
  public String toString() {
    switch (opType) {
    case ADD:
      // The COMMENT part is appended only when a comment literal was given.
      return String.format("ADD GROUP %s%s;", name.name(), comment == null ? "" : " COMMENT " + comment);
    case REMOVE:
      return String.format("REMOVE GROUP %s;", name.name());
    // LIST is the only remaining case; the FOR USER part appears only when a user was given.
    default:
      return String.format("LIST GROUPS%s;",  user != null ? " FOR USER " + user.name() : "");
    }
  }
}
