package com.aliyun.odps.compiler;

/**
 * A MAP type written in a script, built from key and value type declarations.
 */
public class MapTypeDeclaration extends TypeDeclaration {
  /**
   * Key type is child 0 and value type child 1.
   */
  protected static final int CHILD_COUNT = 2;

  private TypeDeclaration keyTypeDeclaration;
  private TypeDeclaration valueTypeDeclaration;

  public MapTypeDeclaration(ParseTreeInfo pt, TypeDeclaration keyTypeDeclaration, TypeDeclaration valueTypeDeclaration) {
    super(pt);
    setKeyTypeDeclaration(keyTypeDeclaration);
    setValueTypeDeclaration(valueTypeDeclaration);
  }

  public TypeDeclaration getKeyTypeDeclaration() {
    return keyTypeDeclaration;
  }

  public void setKeyTypeDeclaration(TypeDeclaration keyTypeDeclaration) {
    setChild(0, keyTypeDeclaration);
  }

  public TypeDeclaration getValueTypeDeclaration() {
    return valueTypeDeclaration;
  }

  public void setValueTypeDeclaration(TypeDeclaration valueTypeDeclaration) {
    setChild(1, valueTypeDeclaration);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        keyTypeDeclaration = replaceChild(id, keyTypeDeclaration, child);
        break;
      case 1:
        valueTypeDeclaration = replaceChild(id, valueTypeDeclaration, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  @Override
  public String toString() {
    // Each part prints with its own toString, e.g. "MAP<STRING, BIGINT>".
    return "MAP<" + keyTypeDeclaration + ", " + valueTypeDeclaration + ">";
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
