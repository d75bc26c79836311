/*
 * Declares a DECIMAL type in the syntax tree, with an optional precision as child 0 and an
 * optional scale as child 1. The constructor and both setters go through setChild, so each child
 * is installed by replaceChild rather than by a plain assignment.
 */
package com.aliyun.odps.compiler;

public class DecimalTypeDeclaration extends TypeDeclaration {
  protected static final int CHILD_COUNT = 2;

  private BigintLiteral precision;
  private BigintLiteral scale;

  public DecimalTypeDeclaration(ParseTreeInfo pt, BigintLiteral precision, BigintLiteral scale) {
    super(pt);
    setPrecision(precision);
    setScale(scale);
  }

  public BigintLiteral getPrecision() {
    return precision;
  }

  public void setPrecision(BigintLiteral precision) {
    setChild(0, precision);
  }

  public BigintLiteral getScale() {
    return scale;
  }

  public void setScale(BigintLiteral scale) {
    setChild(1, scale);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        precision = replaceChild(id, precision, child);
        break;
      case 1:
        scale = replaceChild(id, scale, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  @Override
  public String toString() {
    // With no precision the text is bare DECIMAL, and a scale is printed only after a precision,
    // giving DECIMAL(10, 2) or DECIMAL(10); a scale without a precision is not printed.
    return precision == null ? "DECIMAL" : "DECIMAL(" + precision + (scale == null ? "" : ", " + scale) + ")";
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
