/*
 * Syntax node for an ARRAY<T> type declaration, with the element declaration as its only child, in
 * slot 0.
 */
package com.aliyun.odps.compiler;

public class ArrayTypeDeclaration extends TypeDeclaration {
  protected static final int CHILD_COUNT = 1;

  private TypeDeclaration elementTypeDeclaration;

  public ArrayTypeDeclaration(ParseTreeInfo pt, TypeDeclaration elementTypeDeclaration) {
    super(pt);
    // Goes through setChild so the element is attached with replaceChild, not just stored.
    setElementTypeDeclaration(elementTypeDeclaration);
  }

  public TypeDeclaration getElementTypeDeclaration() {
    return elementTypeDeclaration;
  }

  public void setElementTypeDeclaration(TypeDeclaration elementTypeDeclaration) {
    setChild(0, elementTypeDeclaration);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        elementTypeDeclaration = replaceChild(id, elementTypeDeclaration, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  @Override
  public String toString() {
    // An element that prints as BIGINT gives ARRAY<BIGINT>, and nested arrays print as
    // ARRAY<ARRAY<...>>.
    return "ARRAY<" + elementTypeDeclaration + ">";
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
