package com.aliyun.odps.compiler;

public class ListStatement extends Statement {
  public enum Type {
    FUNCTIONS, PROJECTS, TEMPORARY_OUTPUT
  }



  ListStatement.Type type;

  public ListStatement(ParseTreeInfo pt, ListStatement.Type type) {
    super(pt);
    this.type = type;
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
