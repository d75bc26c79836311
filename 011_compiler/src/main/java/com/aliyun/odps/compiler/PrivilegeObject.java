/*
 * Syntax tree node for the target of a privilege: an object type, an optional name and an optional
 * column list, rendered back to statement text by toString.
 */
package com.aliyun.odps.compiler;

public class PrivilegeObject extends SyntaxTreeNode {
  public enum ObjectType {
    DATABASE,
    SCHEMA, // alias for project
    PROJECT,
    TABLE,
    JOB,
    VOLUME,
    BACKUP,
    INSTANCE,
    FUNCTION,
    RESOURCE,
    PACKAGE,
    ONLINEMODEL,
    OFFLINEMODEL,
    TOPOLOGY,
    MATRIX,
    XFLOW,
    STREAMJOB,
    URI,
    SERVER,
  }

  ObjectType type;
  Identifier name;
  SyntaxTreeNodeList<Identifier> columns;

  public PrivilegeObject(ParseTreeInfo pt, ObjectType type, Identifier name,
      SyntaxTreeNodeList<Identifier> columns) {
    super(pt);
    this.type = type;
    this.name = name;
    this.columns = columns;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    if (type == ObjectType.DATABASE || type == ObjectType.SCHEMA) {
      sb.append(ObjectType.PROJECT);
    } else {
      sb.append(type);
    }
    if (name != null) {
      sb.append(" ");
      if (name.name().equals("*") ) {
        sb.append("*");
      } else {
        sb.append(name);
      }
    }
    if (columns != null) {
      sb.append("(");
      appendList(sb, columns, ", ");
      sb.append(")");
    }
    return sb.toString();
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
