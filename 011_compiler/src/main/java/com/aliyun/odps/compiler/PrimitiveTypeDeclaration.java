/*
 * Wraps an already resolved Type as a leaf type-declaration node with no child slots. It prints as
 * the type's own name, and the type cannot be changed after construction.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.type.Type;

public class PrimitiveTypeDeclaration extends TypeDeclaration {

  private Type type;

  public PrimitiveTypeDeclaration(ParseTreeInfo pt, Type type) {
    super(pt);
    this.type = type;
  }

  public Type type() {
    return type;
  }

  @Override
  public String toString() {
    return type.getName();
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
