/*
 * A STRUCT type written in a script, holding its field declarations as one child list in slot 0.
 */
package com.aliyun.odps.compiler;

public class StructTypeDeclaration extends TypeDeclaration {
  protected static final int CHILD_COUNT = 1;

  private SyntaxTreeNodeList<FieldDeclaration> fields;

  public StructTypeDeclaration(ParseTreeInfo pt, SyntaxTreeNodeList<FieldDeclaration> fields) {
    super(pt);
    setFields(fields);
  }

  public SyntaxTreeNodeList<FieldDeclaration> getFields() {
    return fields;
  }

  public void setFields(SyntaxTreeNodeList<FieldDeclaration> fields) {
    setChild(0, fields);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        fields = replaceChild(id, fields, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  @Override
  public String toString() {
    // Needs a non-null fields list, because appendList reads its size. Two fields print as
    // "STRUCT<", the two field texts joined by ", ", then ">".
    return appendList(new StringBuilder("STRUCT<"), fields, ", ").append('>').toString();
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
