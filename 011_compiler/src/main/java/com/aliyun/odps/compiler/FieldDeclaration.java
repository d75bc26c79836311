/*
 * A named, typed field node with an optional comment string. Its three children go through
 * setChild ids 0 to 2, so replaceChild keeps the tree links. It prints as name, ':', type and an
 * optional COMMENT clause. equals and hashCode look only at the name and type.
 */
package com.aliyun.odps.compiler;

public class FieldDeclaration extends SyntaxTreeNode {
  private Identifier name;
  private TypeDeclaration typeDecl;
  private StringLiteral comment;

  FieldDeclaration(ParseTreeInfo pt, Identifier name, TypeDeclaration typeDecl, StringLiteral comment) {
    super(pt);

    // Each setter goes through setChild so the child is linked; ids outside 0 to 2 fall through to
    // the superclass.
    setName(name);
    setTypeDeclaration(typeDecl);
    setComment(comment);
  }

  public Identifier getName() {
    return name;
  }

  public void setName(Identifier name) {
    setChild(0, name);
  }

  public TypeDeclaration getTypeDeclaration() {
    return typeDecl;
  }

  public void setTypeDeclaration(TypeDeclaration typeDecl) {
    setChild(1, typeDecl);
  }

  public StringLiteral getComment() {
    return comment;
  }

  public void setComment(StringLiteral comment) {
    setChild(2, comment);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        this.name = replaceChild(id, this.name, child);
        break;
      case 1:
        this.typeDecl = replaceChild(id, this.typeDecl, child);
        break;
      case 2:
        this.comment = replaceChild(id, this.comment, child);
        break;
      default:
        super.setChild(id, child);
    }
  }



  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }

  public StringBuilder toString(StringBuilder buf) {
    // For example, a field a of type int with comment 'x' prints as "a:int COMMENT 'x'", depending
    // on each child's toString.
    buf.append(name.toString()).append(':').append(typeDecl);
    // The comment is optional, and the COMMENT clause is printed only when one is present.
    if (comment != null) {
      buf.append(" COMMENT ").append(comment);
    }
    return buf;
  }

  @Override
  public String toString() {
    return toString(new StringBuilder()).toString();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    FieldDeclaration that = (FieldDeclaration) o;

    // The comment is ignored, so fields that differ only in their comment are equal; name and
    // typeDecl must be non-null here and in hashCode.
    if (!name.equals(that.name)) return false;
    return typeDecl.equals(that.typeDecl);

  }

  @Override
  public int hashCode() {
    int result = name.hashCode();
    result = 31 * result + typeDecl.hashCode();
    return result;
  }
}
