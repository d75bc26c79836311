/*
 * The LIST statement, whose only content is the kind of object to list; it has no child nodes.
 */
package com.aliyun.odps.compiler;

public class ListStatement extends Statement {
  public enum Type {
    FUNCTIONS, PROJECTS, TEMPORARY_OUTPUT, RESOURCES, TABLES, VOLUMES
  }



  ListStatement.Type type;

  public ListStatement(ParseTreeInfo pt, ListStatement.Type type) {
    super(pt);
    this.type = type;
  }

  @Override
  public String toString() {
    // TEMPORARY_OUTPUT is printed with a space; every other kind prints its enum name, as in "LIST
    // TABLES;".
    return "LIST " + (type == Type.TEMPORARY_OUTPUT ? "TEMPORARY OUTPUT" : type.name()) + ";";
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
