/*
 * An expression node that carries only a name string, has no child slots, and hands itself to a
 * tree visitor.
 */
package com.aliyun.odps.compiler;

public class PlaceholderExpression extends Expression {

  String name;

  public PlaceholderExpression(ParseTreeInfo pt, String name) {
    super(pt);
    this.name = name;
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
