/*
 * A statement node with no children that prints as an empty string; visitors still reach it
 * through accept.
 */
package com.aliyun.odps.compiler;

public class EmptyStatement extends Statement {


  public EmptyStatement(ParseTreeInfo pt) {
    super(pt);
  }

  @Override
  public String toString() {
    return "";
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
