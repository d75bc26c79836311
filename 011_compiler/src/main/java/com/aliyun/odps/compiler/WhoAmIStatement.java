/*
 * A WHOAMI statement with no children, printed as WHOAMI;.
 */
package com.aliyun.odps.compiler;

public class WhoAmIStatement extends AuthorizationStatement {


  public WhoAmIStatement(ParseTreeInfo pt) {
    super(pt);
  }

  @Override
  public String toString() {
    return "WHOAMI;";
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
