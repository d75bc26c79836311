package com.aliyun.odps.compiler;

/**
 * Stands for a type name that could not be parsed, so that the rest of the script can still be
 * checked; the error itself is already reported.
 */
public class ErrorTypeDeclaration extends TypeDeclaration {

  public ErrorTypeDeclaration(ParseTreeInfo pt) {
    super(pt);
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }

  @Override
  public String toString() {
    // A fixed placeholder is printed in place of the type that failed to parse.
    return "<error>";
  }
}
