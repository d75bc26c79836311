/*
 * Holds a user-defined type's name as child 0, plus a Type that is either given at construction or
 * left null. TypeDeclChecker uses a non-null Type directly and otherwise resolves the name.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.type.Type;

/**
 * A user-defined type named as a type, such as java.util.List<String>; its type is set once the
 * class is resolved.
 */
public class UdtTypeDeclaration extends TypeDeclaration {

  private UdtTypeNameRef name;
  /**
   * This is not a tree child, so setType changes it without touching the node's children.
   */
  private Type type;

  public UdtTypeDeclaration(ParseTreeInfo pt, UdtTypeNameRef name, Type type) {
    super(pt);
    setName(name);
    this.type = type;
  }

  public UdtTypeDeclaration(ParseTreeInfo pt, UdtTypeNameRef name) {
    this(pt, name, null);
  }

  public UdtTypeNameRef getName() {
    return name;
  }

  public void setName(UdtTypeNameRef name) {
    setChild(0, name);
  }

  public Type getType() {
    return type;
  }

  public void setType(Type type) {
    this.type = type;
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    if (id == 0) {
      name = replaceChild(id, name, child);
    } else {
      super.setChild(id, child);
    }
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }

  @Override
  public String toString() {
    return name.toString();
  }
}
