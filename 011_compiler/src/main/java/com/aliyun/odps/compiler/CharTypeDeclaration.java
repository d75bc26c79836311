/*
 * Type declaration for CHAR with a length, which is kept as a bigint literal in child slot 0.
 */
package com.aliyun.odps.compiler;

public class CharTypeDeclaration extends TypeDeclaration {
  protected static final int CHILD_COUNT = 1;

  private BigintLiteral length;

  public CharTypeDeclaration(ParseTreeInfo pt, BigintLiteral length) {
    super(pt);
    setLength(length);
  }

  public BigintLiteral getLength() {
    return length;
  }

  public void setLength(BigintLiteral length) {
    setChild(0, length);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        // The length is stored only through replaceChild, including when the constructor sets it.
        length = replaceChild(id, length, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  @Override
  public String toString() {
    // A length literal of 10 prints as CHAR(10).
    return "CHAR(" + length + ")";
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
